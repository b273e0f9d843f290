/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.NodeTypeRendererRegistry, named only by the context
 * key of com.soldarex.vdf.propertysheet's NodeTypeRendererRegistryCF: picks the FXNodeRendererFactory with the
 * highest score for a selection.
 */
package com.soldarex.uidesigner.properties;

import com.soldarex.uidesigner.rcp.document.IModelNode;

import java.util.List;

public interface NodeTypeRendererRegistry {

	/**
	 * The renderer of the FXNodeRendererFactory with the highest score for the selection, or null
	 * when none applies.
	 */
	Class<? extends FXRenderer> getRendererClass(List<IModelNode> selectedNodes);
}
