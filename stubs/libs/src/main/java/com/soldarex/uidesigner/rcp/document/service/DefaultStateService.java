/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.document.service.DefaultStateService, written
 * from its implementors and callers in com.soldarex.vdf.propertysheet: whether a property holds its default, and
 * the command restoring it.
 */
package com.soldarex.uidesigner.rcp.document.service;

import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import javafx.beans.binding.BooleanExpression;

import org.eclipse.fx.core.command.Command;

public interface DefaultStateService {

	/**
	 * True while the property is at its default; null when it has no default state.
	 */
	BooleanExpression defaultStateProperty(IModelNode modelNode, IPropertyValue propertyValue);

	Command<Void> restoreDefaultState(IModelNode modelNode, IPropertyValue propertyValue);
}
