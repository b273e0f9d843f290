/*
 * Stand-in for the framework's model node (IModelNode), made by ModelNodeFactory; no caller in
 * com.soldarex.vdf.propertysheet names it.
 */
package com.soldarex.uidesigner.rcp.document.node;

import com.soldarex.uidesigner.rcp.component.components.INodeType;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.accessor.IModelNodeAccessor;
import com.soldarex.uidesigner.rcp.document.utils.PropertyUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModelNode implements IModelNode {

	private final INodeType nodeType;
	private final String name;
	private final Map<String, IPropertyValue> propertyMap = new LinkedHashMap<>();

	public ModelNode(INodeType nodeType, String name) {
		this.nodeType = nodeType;
		this.name = name;
	}

	@Override
	public INodeType getNodeType() {
		return nodeType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Map<String, IPropertyValue> getPropertyMap() {
		return propertyMap;
	}

	@Override
	public IModelNodeAccessor getAccessor() {
		return idPath -> {
			IPropertyValue value = PropertyUtils.getPropertyValueByIdPath(this, idPath);
			return value != null ? value.getObjectProperty().get() : null;
		};
	}

	@Override
	public String toString() {
		return name + " (" + nodeType.getId() + ")";
	}
}
