/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.PropertyTypeRendererRegistry, written
 * from its callers in com.soldarex.vdf.propertysheet (the list renderers render their items with it).
 */
package com.soldarex.uidesigner.properties;

import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

public interface PropertyTypeRendererRegistry {

	/**
	 * The renderer of the FXPropertyRendererFactory with the highest score for the property, or
	 * null when none applies.
	 */
	Class<? extends FXRenderer> getRendererClass(List<IModelNode> modelNodes, IPropertyValue propertyValue);
}
