/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.document.node.ModelNodeFactory, written from
 * its callers in com.soldarex.vdf.propertysheet: makes nodes and property values. A struct-typed value holds a
 * StructObjectProperty with a value per member, a list-typed one a ListObjectProperty whose items
 * are made as its length grows, any other one a plain object property holding the default value.
 */
package com.soldarex.uidesigner.rcp.document.node;

import com.soldarex.uidesigner.rcp.component.components.INodeType;
import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.component.types.IListType;
import com.soldarex.uidesigner.rcp.component.types.IStructType;
import com.soldarex.uidesigner.rcp.component.types.IType;
import com.soldarex.uidesigner.rcp.component.types.impl.MProperty;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.properties.ListObjectProperty;
import com.soldarex.uidesigner.rcp.document.properties.StructObjectProperty;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public final class ModelNodeFactory {

	private static final ModelNodeFactory INSTANCE = new ModelNodeFactory();

	private ModelNodeFactory() {
	}

	public static ModelNodeFactory instance() {
		return INSTANCE;
	}

	/**
	 * A node of the type, with a value for each of the type's properties.
	 */
	public IModelNode createNode(INodeType nodeType, String name) throws CoreException {
		ModelNode node = new ModelNode(nodeType, name);
		for (INodeTypeProperty property : nodeType.getProperties().values()) {
			node.getPropertyMap().put(property.getIdPath().get(property.getIdPath().size() - 1), createProperty(property, node));
		}
		return node;
	}

	public IPropertyValue createProperty(INodeTypeProperty property, IModelNode node) throws CoreException {
		IType type = property.getType();
		List<String> idPath = property.getIdPath();
		if (type == null) {
			throw new CoreException(Status.error("No type for the property " + idPath));
		}
		ObjectProperty<Object> objectProperty;
		if (type instanceof IStructType) {
			IStructType structType = (IStructType) type;
			StructObjectProperty struct = new StructObjectProperty(node, idPath);
			for (String memberId : structType.getMemberIds()) {
				INodeTypeProperty member = new MProperty(property, append(idPath, memberId), structType.getMemberType(memberId));
				struct.putMemberProperty(memberId, createProperty(member, node));
			}
			objectProperty = struct;
		} else if (type instanceof IListType) {
			IType itemType = ((IListType) type).getItemType();
			objectProperty = new ListObjectProperty(node, idPath.get(idPath.size() - 1), index -> {
				try {
					return createProperty(new MProperty(property, append(idPath, String.valueOf(index)), itemType), node);
				} catch (CoreException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			});
		} else {
			objectProperty = new SimpleObjectProperty<>(node, idPath.get(idPath.size() - 1), property.getDefaultValue());
		}
		return new PropertyValue(property, objectProperty);
	}

	private static List<String> append(List<String> idPath, String id) {
		List<String> result = new ArrayList<>(idPath);
		result.add(id);
		return result;
	}
}
