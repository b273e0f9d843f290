/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.LabelService, written from its
 * callers in com.soldarex.vdf.propertysheet.
 */
package com.soldarex.uidesigner.properties;

import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import javafx.beans.binding.StringExpression;

public interface LabelService {

	/**
	 * The label shown for the property value.
	 */
	StringExpression getLabelProperty(IPropertyValue propertyValue);
}
