/*
 * Stand-in for e(fx)clipse's org.eclipse.fx.ui.controls.image.GraphicNode, written from its
 * callers in com.soldarex.vdf.propertysheet: an empty node whose picture comes from the stylesheet (style class
 * "graphic-node"; the stylesheets here draw it with -fx-shape and -fx-background-color).
 */
package org.eclipse.fx.ui.controls.image;

import javafx.scene.layout.StackPane;

public class GraphicNode extends StackPane {

	public GraphicNode() {
		getStyleClass().add("graphic-node");
	}
}
