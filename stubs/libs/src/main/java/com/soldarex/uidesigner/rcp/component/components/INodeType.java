/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.components.INodeType, written
 * from its implementors in com.soldarex.vdf.propertysheet: the type of a model node and its properties.
 */
package com.soldarex.uidesigner.rcp.component.components;

import com.soldarex.uidesigner.rcp.component.model.IModelInfo;

import java.util.Map;

public interface INodeType {

	String getId();

	String getIconPath(String size);

	String getLabel();

	String getDescription();

	boolean isUserCreatable();

	ICategory getCategory();

	boolean isAbstract();

	INodeType getBaseNodeType();

	String getNodeNamePrefix();

	/**
	 * The properties by their id, in order.
	 */
	Map<String, INodeTypeProperty> getProperties();

	Map<String, String> getAnnotations();

	ISrcGenType getSrcGenType();

	default IModelInfo getModel() {
		return null;
	}

	default String getExportId() {
		return getId();
	}
}
