/*
 * Stand-in for the framework's property value (IPropertyValue), made by ModelNodeFactory; no caller
 * in com.soldarex.vdf.propertysheet names it.
 */
package com.soldarex.uidesigner.rcp.document.node;

import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import javafx.beans.property.ObjectProperty;

public class PropertyValue implements IPropertyValue {

	private final INodeTypeProperty nodeTypeProperty;
	private final ObjectProperty<Object> objectProperty;

	public PropertyValue(INodeTypeProperty nodeTypeProperty, ObjectProperty<Object> objectProperty) {
		this.nodeTypeProperty = nodeTypeProperty;
		this.objectProperty = objectProperty;
	}

	@Override
	public INodeTypeProperty getNodeTypeProperty() {
		return nodeTypeProperty;
	}

	@Override
	public ObjectProperty<Object> getObjectProperty() {
		return objectProperty;
	}
}
