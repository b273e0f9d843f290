/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.types.IListType, written from its
 * callers in 002_propertysheet: a list of items of one type.
 */
package com.soldarex.uidesigner.rcp.component.types;

public interface IListType extends IType {

	IType getItemType();
}
