/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.layout.FXGridCell: the cell of the
 * property sheet's grid a renderer renders into (com.soldarex.vdf.propertysheet only passes it on).
 */
package com.soldarex.uidesigner.properties.layout;

public class FXGridCell {

	private final int row;
	private final int column;

	public FXGridCell(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}
}
