/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.types.IType, written from its
 * callers in com.soldarex.vdf.propertysheet.
 */
package com.soldarex.uidesigner.rcp.component.types;

public interface IType {

	String getId();

	/**
	 * The value a new property of this type holds.
	 */
	Object getDefaultValue();
}
