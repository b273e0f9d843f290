/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.document.properties.StructObjectProperty,
 * written from its callers in com.soldarex.vdf.propertysheet: a struct property's value, a value per member.
 */
package com.soldarex.uidesigner.rcp.document.properties;

import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;

public class StructObjectProperty extends SimpleObjectProperty<Object> {

	private final List<String> idPath;
	private final Map<String, IPropertyValue> members = new LinkedHashMap<>();

	public StructObjectProperty(Object bean, List<String> idPath) {
		super(bean, idPath.isEmpty() ? "" : idPath.get(idPath.size() - 1));
		this.idPath = idPath;
	}

	public List<String> getIdPath() {
		return idPath;
	}

	/**
	 * The member ids, in order.
	 */
	public Collection<String> getMemberPropertyIds() {
		return members.keySet();
	}

	/**
	 * The member's value, or null when there is no such member.
	 */
	public IPropertyValue getMemberProperty(String id) {
		return members.get(id);
	}

	public void putMemberProperty(String id, IPropertyValue value) {
		members.put(id, value);
	}
}
