/*
 * Stand-in for the framework's properties of model-file types (members of a struct, items of a
 * list, properties of a node type); no caller in com.soldarex.vdf.propertysheet names it.
 */
package com.soldarex.uidesigner.rcp.component.types.impl;

import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.component.types.IType;

import java.util.List;

public class MProperty implements INodeTypeProperty {

	private final INodeTypeProperty parent;
	private final List<String> idPath;
	private final IType type;

	public MProperty(INodeTypeProperty parent, List<String> idPath, IType type) {
		this.parent = parent;
		this.idPath = List.copyOf(idPath);
		this.type = type;
	}

	@Override
	public List<String> getIdPath() {
		return idPath;
	}

	@Override
	public IType getType() {
		return type;
	}

	@Override
	public INodeTypeProperty getParentProperty() {
		return parent;
	}
}
