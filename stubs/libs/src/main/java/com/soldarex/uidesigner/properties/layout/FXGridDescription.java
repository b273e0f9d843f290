/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.layout.FXGridDescription, written
 * from its callers in com.soldarex.vdf.propertysheet: how many grid cells a renderer takes.
 */
package com.soldarex.uidesigner.properties.layout;

import com.soldarex.uidesigner.properties.FXRenderer;

public class FXGridDescription {

	private final int rows;
	private final int columns;
	private final FXRenderer renderer;

	FXGridDescription(int rows, int columns, FXRenderer renderer) {
		this.rows = rows;
		this.columns = columns;
		this.renderer = renderer;
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	public FXRenderer getRenderer() {
		return renderer;
	}
}
