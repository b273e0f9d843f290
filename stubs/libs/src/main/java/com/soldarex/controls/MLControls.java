/*
 * Stand-in for the maker's com.soldarex.controls.MLControls, written from its callers in
 * com.soldarex.vdf.propertysheet: gives a combo box the house style class.
 */
package com.soldarex.controls;

import javafx.scene.control.ComboBox;

public final class MLControls {

	public static final String STYLECLASS_COMBO_BOX = "ml-combo-box";

	private MLControls() {
	}

	/**
	 * Adds the style class once and returns the same combo box.
	 */
	public static <T> ComboBox<T> hookComboBox(ComboBox<T> comboBox) {
		if (!comboBox.getStyleClass().contains(STYLECLASS_COMBO_BOX)) {
			comboBox.getStyleClass().add(STYLECLASS_COMBO_BOX);
		}
		return comboBox;
	}
}
