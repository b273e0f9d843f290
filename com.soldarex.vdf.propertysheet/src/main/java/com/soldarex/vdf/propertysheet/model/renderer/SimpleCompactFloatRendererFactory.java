/*
 * Offers the shared SimpleCompactFloatRenderer for float properties nested below the top level of
 * a property tree. A float with an id path longer than one segment scores 15. A top-level float,
 * any other type and a null property all return NaN.
 */
package com.soldarex.vdf.propertysheet.model.renderer;

import com.soldarex.uidesigner.properties.FXPropertyRendererFactory;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.impl.renderers.SimpleCompactFloatRenderer;
import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.component.types.IType;
import com.soldarex.uidesigner.rcp.component.types.impl.BuiltInType;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

import org.osgi.service.component.annotations.Component;

@Component
public class SimpleCompactFloatRendererFactory implements FXPropertyRendererFactory {
	@Override
	public Class<? extends FXRenderer> getRendererClass() {
		return SimpleCompactFloatRenderer.class;
	}

	@Override
	public double isApplicable(List<IModelNode> selectedNodes, IPropertyValue property) {
		// Returns early for null because the property is dereferenced just below.
		if ( property == null ) {
			return Double.NaN;
		}

		INodeTypeProperty nodeTypeProperty = property.getNodeTypeProperty();
		IType type = nodeTypeProperty.getType();
		// add renderer only for float properties
		if (type == BuiltInType.FLOAT) {
			// only for nested members (id path deeper than one level)
			return nodeTypeProperty.getIdPath().size() > 1 ? 15.0 : Double.NaN;
		}

		// Reached for every type other than FLOAT.
		return Double.NaN;
	}
}
