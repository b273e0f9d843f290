/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.types.impl.MStructType, written
 * from its callers in com.soldarex.vdf.propertysheet: a struct type of a model file. It is also the node type
 * of the same id, whose properties are its members.
 */
package com.soldarex.uidesigner.rcp.component.types.impl;

import com.soldarex.uidesigner.rcp.component.components.ICategory;
import com.soldarex.uidesigner.rcp.component.components.INodeType;
import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.component.components.ISrcGenType;
import com.soldarex.uidesigner.rcp.component.types.IStructType;
import com.soldarex.uidesigner.rcp.component.types.IType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class MStructType implements IStructType, INodeType {

	private final String id;
	private final Map<String, String> memberTypeIds = new LinkedHashMap<>();
	private final Function<String, IType> types;

	/**
	 * Member types are looked up in types when asked for, so they may be registered later.
	 */
	public MStructType(String id, Function<String, IType> types) {
		this.id = id;
		this.types = types;
	}

	public void addMember(String memberId, String typeId) {
		memberTypeIds.put(memberId, typeId);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public List<String> getMemberIds() {
		return new ArrayList<>(memberTypeIds.keySet());
	}

	@Override
	public IType getMemberType(String memberId) {
		String typeId = memberTypeIds.get(memberId);
		return typeId != null ? types.apply(typeId) : null;
	}

	@Override
	public Map<String, INodeTypeProperty> getProperties() {
		Map<String, INodeTypeProperty> properties = new LinkedHashMap<>();
		for (String memberId : memberTypeIds.keySet()) {
			properties.put(memberId, new MProperty(null, List.of(memberId), getMemberType(memberId)));
		}
		return properties;
	}

	@Override
	public String getIconPath(String size) {
		return null;
	}

	@Override
	public String getLabel() {
		return id;
	}

	@Override
	public String getDescription() {
		return id;
	}

	@Override
	public boolean isUserCreatable() {
		return false;
	}

	@Override
	public ICategory getCategory() {
		return null;
	}

	@Override
	public boolean isAbstract() {
		return false;
	}

	@Override
	public INodeType getBaseNodeType() {
		return null;
	}

	@Override
	public String getNodeNamePrefix() {
		return id;
	}

	@Override
	public Map<String, String> getAnnotations() {
		return Collections.emptyMap();
	}

	@Override
	public ISrcGenType getSrcGenType() {
		return null;
	}
}
