/*
 * Stand-in for the framework's list type of a model file (list lines of ModelInfo's format); no
 * caller in com.soldarex.vdf.propertysheet names it. A list property's value is its length.
 */
package com.soldarex.uidesigner.rcp.component.types.impl;

import com.soldarex.uidesigner.rcp.component.types.IListType;
import com.soldarex.uidesigner.rcp.component.types.IType;

import java.util.function.Function;

public class MListType implements IListType {

	private final String id;
	private final String itemTypeId;
	private final Function<String, IType> types;

	/**
	 * The item type is looked up in types when asked for, so it may be registered later.
	 */
	public MListType(String id, String itemTypeId, Function<String, IType> types) {
		this.id = id;
		this.itemTypeId = itemTypeId;
		this.types = types;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Object getDefaultValue() {
		return 0;
	}

	@Override
	public IType getItemType() {
		return types.apply(itemTypeId);
	}
}
