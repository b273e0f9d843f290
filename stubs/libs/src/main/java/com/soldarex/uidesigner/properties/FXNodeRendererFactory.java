/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.FXNodeRendererFactory, written from
 * its implementor in com.soldarex.vdf.propertysheet: offers a renderer for a whole selection of nodes.
 */
package com.soldarex.uidesigner.properties;

import com.soldarex.uidesigner.rcp.document.IModelNode;

import java.util.List;

public interface FXNodeRendererFactory {

	/**
	 * The score of this factory's renderer for the selection, the highest wins; NaN when it does
	 * not apply.
	 */
	double isApplicable(List<IModelNode> selectedNodes);

	Class<? extends FXRenderer> getRendererClass();
}
