/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.ReadOnlyServiceImpl, written from
 * its subclass in com.soldarex.vdf.propertysheet: a property is read-only when its node type property says so.
 */
package com.soldarex.uidesigner.properties.impl;

import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleBooleanProperty;

public class ReadOnlyServiceImpl implements ReadOnlyService {

	@Override
	public BooleanExpression getReadOnlyProperty(IPropertyValue propertyValue) {
		return new SimpleBooleanProperty(propertyValue.getNodeTypeProperty().isReadOnly());
	}
}
