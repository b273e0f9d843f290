/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.document.IModelNode, written from its callers
 * in com.soldarex.vdf.propertysheet: a node of the model, with a value for each property of its type.
 * ModelNodeFactory.createNode makes one.
 */
package com.soldarex.uidesigner.rcp.document;

import com.soldarex.uidesigner.rcp.component.components.INodeType;
import com.soldarex.uidesigner.rcp.document.accessor.IModelNodeAccessor;

import java.util.Map;

public interface IModelNode {

	INodeType getNodeType();

	String getName();

	/**
	 * The top-level property values by property id; the map is live.
	 */
	Map<String, IPropertyValue> getPropertyMap();

	IModelNodeAccessor getAccessor();
}
