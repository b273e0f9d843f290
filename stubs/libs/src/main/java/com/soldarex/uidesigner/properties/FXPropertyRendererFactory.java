/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.FXPropertyRendererFactory, written
 * from its implementors in com.soldarex.vdf.propertysheet: offers a renderer for one property.
 */
package com.soldarex.uidesigner.properties;

import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

public interface FXPropertyRendererFactory {

	/**
	 * The score of this factory's renderer for the property (which may be null), the highest wins;
	 * NaN when it does not apply.
	 */
	double isApplicable(List<IModelNode> modelNodes, IPropertyValue propertyValue);

	Class<? extends FXRenderer> getRendererClass();
}
