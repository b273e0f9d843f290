/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty,
 * written from its implementors and callers in com.soldarex.vdf.propertysheet: one property of a node type,
 * named by its id path (a struct member's path is its parent's path plus the member id, a list
 * item's the list's path plus the index).
 */
package com.soldarex.uidesigner.rcp.component.components;

import com.soldarex.uidesigner.rcp.component.model.IModelInfo;
import com.soldarex.uidesigner.rcp.component.types.IType;

import java.util.List;

public interface INodeTypeProperty {

	List<String> getIdPath();

	IType getType();

	/**
	 * The struct or list property this one is a member or item of; null at the top.
	 */
	INodeTypeProperty getParentProperty();

	default Object getDefaultValue() {
		return getType().getDefaultValue();
	}

	default IModelInfo getModel() {
		return null;
	}

	default String getLabel() {
		List<String> idPath = getIdPath();
		return idPath.isEmpty() ? "" : idPath.get(idPath.size() - 1);
	}

	default String getDescription() {
		return "";
	}

	default boolean isReadOnly() {
		return false;
	}

	default boolean isHidden() {
		return false;
	}

	default boolean isTransient() {
		return false;
	}

	default boolean isInternal() {
		return false;
	}

	default boolean isConstructorArgument() {
		return false;
	}

	default String setOnContructCondition() {
		return null;
	}
}
