/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.types.IStructType, written from its
 * callers in com.soldarex.vdf.propertysheet: a type made of named members.
 */
package com.soldarex.uidesigner.rcp.component.types;

import java.util.List;

public interface IStructType extends IType {

	/**
	 * The member ids, in order.
	 */
	List<String> getMemberIds();

	IType getMemberType(String memberId);
}
