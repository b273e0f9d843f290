/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.document.service.impl.DefaultStateServiceImpl,
 * written from its subclass in com.soldarex.vdf.propertysheet: the default is the node type property's default
 * value.
 */
package com.soldarex.uidesigner.rcp.document.service.impl;

import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.service.DefaultStateService;

import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;

import org.eclipse.fx.core.command.Command;

public class DefaultStateServiceImpl implements DefaultStateService {

	@Override
	public BooleanExpression defaultStateProperty(IModelNode modelNode, IPropertyValue propertyValue) {
		ObjectProperty<Object> value = propertyValue.getObjectProperty();
		return Bindings.createBooleanBinding(() -> Objects.deepEquals(value.get(), propertyValue.getNodeTypeProperty().getDefaultValue()), value);
	}

	@Override
	public Command<Void> restoreDefaultState(IModelNode modelNode, IPropertyValue propertyValue) {
		return Command.createCommand(() -> propertyValue.getObjectProperty().set(propertyValue.getNodeTypeProperty().getDefaultValue()));
	}
}
