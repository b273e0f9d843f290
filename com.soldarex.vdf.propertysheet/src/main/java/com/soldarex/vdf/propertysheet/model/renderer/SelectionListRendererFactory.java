/*
 * Offers SelectionListRenderer, with a score of 100, for any non-null property that
 * PropertiesModel.isSelection accepts, and returns NaN for everything else. The selection list
 * argument is not used.
 */
package com.soldarex.vdf.propertysheet.model.renderer;

import com.soldarex.uidesigner.properties.FXPropertyRendererFactory;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.vdf.propertysheet.model.PropertiesModel;

import java.util.List;

import org.osgi.service.component.annotations.Component;

@Component
public class SelectionListRendererFactory implements FXPropertyRendererFactory {

	@Override
	public double isApplicable(List<IModelNode> selection, IPropertyValue property) {
		// The null check comes first because the property is dereferenced to get its node-type
		// property.
		if (property != null && PropertiesModel.isSelection( property.getNodeTypeProperty()) ) {
			return 100.0;
		}
		return Double.NaN;
	}

	@Override
	public Class<? extends FXRenderer> getRendererClass() {
		return SelectionListRenderer.class;
	}
}
