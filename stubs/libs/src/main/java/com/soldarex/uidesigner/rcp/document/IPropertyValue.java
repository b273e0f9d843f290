/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.document.IPropertyValue, written from its
 * callers in com.soldarex.vdf.propertysheet: the value of one property on one node. The object property's bean
 * is the node.
 */
package com.soldarex.uidesigner.rcp.document;

import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;

import javafx.beans.property.ObjectProperty;

public interface IPropertyValue {

	INodeTypeProperty getNodeTypeProperty();

	ObjectProperty<Object> getObjectProperty();
}
