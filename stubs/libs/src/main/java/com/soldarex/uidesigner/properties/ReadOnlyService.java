/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.ReadOnlyService, written from its
 * callers in com.soldarex.vdf.propertysheet.
 */
package com.soldarex.uidesigner.properties;

import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import javafx.beans.binding.BooleanExpression;

public interface ReadOnlyService {

	/**
	 * True while the property value may not be edited.
	 */
	BooleanExpression getReadOnlyProperty(IPropertyValue propertyValue);
}
