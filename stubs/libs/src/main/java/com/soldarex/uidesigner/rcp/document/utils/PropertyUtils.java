/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.document.utils.PropertyUtils, written from
 * its callers in com.soldarex.vdf.propertysheet.
 */
package com.soldarex.uidesigner.rcp.document.utils;

import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.properties.ListObjectProperty;
import com.soldarex.uidesigner.rcp.document.properties.StructObjectProperty;

import java.util.Iterator;
import java.util.List;

import javafx.beans.property.ObjectProperty;

public final class PropertyUtils {

	private PropertyUtils() {
	}

	/**
	 * The node the value belongs to.
	 */
	public static IModelNode getNode(IPropertyValue propertyValue) {
		return getModelNode(propertyValue.getObjectProperty());
	}

	public static IModelNode getModelNode(ObjectProperty<?> property) {
		return (IModelNode) property.getBean();
	}

	public static List<String> getIdPath(IPropertyValue propertyValue) {
		return propertyValue.getNodeTypeProperty().getIdPath();
	}

	/**
	 * The value at the id path (struct member ids and list indexes below the top-level property
	 * id), or null when there is none.
	 */
	public static IPropertyValue getPropertyValueByIdPath(IModelNode node, String... idPath) {
		IPropertyValue value = idPath.length > 0 ? node.getPropertyMap().get(idPath[0]) : null;
		for (int i = 1; i < idPath.length && value != null; i++) {
			Object object = value.getObjectProperty();
			if (object instanceof StructObjectProperty) {
				value = ((StructObjectProperty) object).getMemberProperty(idPath[i]);
			} else if (object instanceof ListObjectProperty && idPath[i].matches("\\d+")) {
				IPropertyValue[] items = ((ListObjectProperty) object).getItems();
				int index = Integer.parseInt(idPath[i]);
				value = index < items.length ? items[index] : null;
			} else {
				value = null;
			}
		}
		return value;
	}

	/**
	 * Sets the members, in order, to the values; an IllegalStateException when the counts differ.
	 */
	public static void setStructMembers(StructObjectProperty struct, List<?> values) {
		if (struct.getMemberPropertyIds().size() != values.size()) {
			throw new IllegalStateException("Struct " + struct.getIdPath() + " has " + struct.getMemberPropertyIds().size() + " members, not " + values.size());
		}
		Iterator<?> value = values.iterator();
		for (String id : struct.getMemberPropertyIds()) {
			struct.getMemberProperty(id).getObjectProperty().set(value.next());
		}
	}
}
