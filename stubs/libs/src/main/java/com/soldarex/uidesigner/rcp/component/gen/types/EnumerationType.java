/*
 * Stand-in for the maker's generated com.soldarex.uidesigner.rcp.component.gen.types.EnumerationType,
 * written from its callers in com.soldarex.vdf.propertysheet: the data of an enumeration type.
 */
package com.soldarex.uidesigner.rcp.component.gen.types;

import java.util.ArrayList;
import java.util.List;

public class EnumerationType {

	private String typeId;
	private final List<Enumerator> enumerator = new ArrayList<>();

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	/**
	 * The enumerators, in order; the list is live.
	 */
	public List<Enumerator> getEnumerator() {
		return enumerator;
	}
}
