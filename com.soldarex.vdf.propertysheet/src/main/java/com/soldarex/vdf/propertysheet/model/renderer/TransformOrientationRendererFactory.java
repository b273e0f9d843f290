/*
 * Offers TransformOrientationRenderer with a score of 100 when a non-null property is an
 * orientation member of a transform, with or without scale, as PropertiesModel decides. All other
 * properties get NaN. The selection is not used.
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
public class TransformOrientationRendererFactory implements FXPropertyRendererFactory {

	@Override
	public Class<? extends FXRenderer> getRendererClass() {
		return TransformOrientationRenderer.class;
	}

	@Override
	public double isApplicable(List<IModelNode> selection, IPropertyValue property) {
		// Checks for null before either PropertiesModel test reads the node-type property. If
		// either test passes, the result is 100.
		if (null != property
				&& (PropertiesModel.isTransformOrientationMember(property.getNodeTypeProperty())
						|| PropertiesModel.isTransformWithScaleOrientationMember(property.getNodeTypeProperty()))) {
			return 100;
		}

		return Double.NaN;
	}	
}
