/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.types.IEnumerationType, written
 * from its callers in com.soldarex.vdf.propertysheet.
 */
package com.soldarex.uidesigner.rcp.component.types;

import com.soldarex.uidesigner.rcp.component.gen.types.Enumerator;

import java.util.List;

public interface IEnumerationType extends IType {

	List<Enumerator> getEnumerators();
}
