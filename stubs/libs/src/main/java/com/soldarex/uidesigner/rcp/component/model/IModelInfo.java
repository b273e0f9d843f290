/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.model.IModelInfo, written from its
 * callers in com.soldarex.vdf.propertysheet: the types of a loaded model, by id. ModelInfo is the implementation.
 */
package com.soldarex.uidesigner.rcp.component.model;

import com.soldarex.uidesigner.rcp.component.types.IType;

import org.eclipse.core.runtime.CoreException;

public interface IModelInfo {

	/**
	 * The type with that id; a CoreException when there is none.
	 */
	IType getType(String typeId) throws CoreException;

	/**
	 * Adds a type, or replaces the one with the same id.
	 */
	void registerType(String typeId, IType type);
}
