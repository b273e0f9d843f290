/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.types.impl.MEnumerationType,
 * written from its callers in com.soldarex.vdf.propertysheet: the type made from enumeration data. Its values
 * are enumerator ids; the default is the first one.
 */
package com.soldarex.uidesigner.rcp.component.types.impl;

import com.soldarex.uidesigner.rcp.component.gen.types.EnumerationType;
import com.soldarex.uidesigner.rcp.component.gen.types.Enumerator;
import com.soldarex.uidesigner.rcp.component.types.IEnumerationType;

import java.util.List;

public class MEnumerationType implements IEnumerationType {

	private final EnumerationType data;

	public MEnumerationType(EnumerationType data) {
		this.data = data;
	}

	@Override
	public String getId() {
		return data.getTypeId();
	}

	@Override
	public Object getDefaultValue() {
		return data.getEnumerator().isEmpty() ? null : data.getEnumerator().get(0).getId();
	}

	@Override
	public List<Enumerator> getEnumerators() {
		return data.getEnumerator();
	}
}
