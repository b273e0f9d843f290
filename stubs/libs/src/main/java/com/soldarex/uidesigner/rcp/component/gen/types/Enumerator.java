/*
 * Stand-in for the maker's generated com.soldarex.uidesigner.rcp.component.gen.types.Enumerator,
 * written from its callers in com.soldarex.vdf.propertysheet: one value of an enumeration type. A property of
 * the enumeration type holds the enumerator's id.
 */
package com.soldarex.uidesigner.rcp.component.gen.types;

public class Enumerator {

	private String id;
	private String value;
	private String label;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label != null ? label : id;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
