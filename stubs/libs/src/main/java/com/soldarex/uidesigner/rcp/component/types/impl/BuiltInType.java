/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.types.impl.BuiltInType, written
 * from its callers in com.soldarex.vdf.propertysheet: the scalar types. A color holds double[3] (r, g, b), an
 * rgba double[4], an integer a Long, a float a Double.
 */
package com.soldarex.uidesigner.rcp.component.types.impl;

import com.soldarex.uidesigner.rcp.component.types.IType;

public enum BuiltInType implements IType {
	STRING("string"), INTEGER("integer"), FLOAT("float"), BOOLEAN("boolean"), COLOR("color"), RGBA("rgba");

	private final String id;

	BuiltInType(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Object getDefaultValue() {
		switch (this) {
			case STRING:
				return "";
			case INTEGER:
				return 0L;
			case FLOAT:
				return 0d;
			case BOOLEAN:
				return Boolean.FALSE;
			case COLOR:
				return new double[3];
			default:
				return new double[4];
		}
	}
}
