/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.types.IListType, written from its
 * callers in com.soldarex.vdf.propertysheet: a list of items of one type.
 */
package com.soldarex.uidesigner.rcp.component.types;

public interface IListType extends IType {

	IType getItemType();
}
