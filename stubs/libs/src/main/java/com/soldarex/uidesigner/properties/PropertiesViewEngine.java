/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.PropertiesViewEngine, named only by the context
 * key of com.soldarex.vdf.propertysheet's PropertiesViewEngineCF: builds the property sheet of a selection.
 */
package com.soldarex.uidesigner.properties;

import com.soldarex.uidesigner.rcp.document.IModelNode;

import java.util.List;

import javafx.scene.layout.Pane;

import org.eclipse.fx.core.Subscription;

public interface PropertiesViewEngine {

	/**
	 * Adds the property sheet of the selected nodes to parent: the renderer of the best
	 * FXNodeRendererFactory when one applies, else a row per visible property (struct members
	 * below their struct). Disposing the result disposes the renderers.
	 */
	Subscription render(List<IModelNode> selection, Pane parent);
}
