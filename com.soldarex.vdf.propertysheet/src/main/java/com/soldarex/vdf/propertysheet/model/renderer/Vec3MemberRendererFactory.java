/*
 * Offers Vec3MemberRenderer with a score of 50 for any non-null property that
 * PropertiesModel.isVec3Member accepts, and NaN otherwise. The selection argument is not used.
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
public class Vec3MemberRendererFactory implements FXPropertyRendererFactory {

	@Override
	public Class<? extends FXRenderer> getRendererClass() {
		return Vec3MemberRenderer.class;
	}

	@Override
	public double isApplicable(List<IModelNode> selection, IPropertyValue property) {
		// Checks for null first because isVec3Member receives the node-type property read from
		// this argument.
		if (null != property && PropertiesModel.isVec3Member(property.getNodeTypeProperty())) {
			return 50;
		}

		return Double.NaN;
	}	
}
