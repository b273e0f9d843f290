/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.layout.FXGridDescriptionFactory,
 * written from its callers in com.soldarex.vdf.propertysheet.
 */
package com.soldarex.uidesigner.properties.layout;

import com.soldarex.uidesigner.properties.FXRenderer;

public enum FXGridDescriptionFactory {
	INSTANCE;

	/**
	 * A grid of rows x columns cells, all rendered by the renderer.
	 */
	public FXGridDescription createSimpleGrid(int rows, int columns, FXRenderer renderer) {
		return new FXGridDescription(rows, columns, renderer);
	}
}
