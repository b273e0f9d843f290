/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.document.properties.ListObjectProperty,
 * written from its callers in com.soldarex.vdf.propertysheet: a list property's value. The value is the length
 * (an Integer); setting it makes or drops items at the end.
 */
package com.soldarex.uidesigner.rcp.document.properties;

import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import javafx.beans.property.SimpleObjectProperty;

public class ListObjectProperty extends SimpleObjectProperty<Object> {

	private final List<IPropertyValue> items = new ArrayList<>();
	private final IntFunction<IPropertyValue> itemFactory;

	/**
	 * itemFactory makes the item at an index.
	 */
	public ListObjectProperty(Object bean, String name, IntFunction<IPropertyValue> itemFactory) {
		super(bean, name, 0);
		this.itemFactory = itemFactory;
	}

	@Override
	protected void invalidated() {
		int length = get() instanceof Number ? ((Number) get()).intValue() : 0;
		while (items.size() > length) {
			items.remove(items.size() - 1);
		}
		while (items.size() < length) {
			items.add(itemFactory.apply(items.size()));
		}
	}

	public IPropertyValue[] getItems() {
		return items.toArray(new IPropertyValue[0]);
	}

	/**
	 * Sets the value of the item at index.
	 */
	public void replaceItem(int index, Object value) {
		items.get(index).getObjectProperty().set(value);
	}

	/**
	 * Drops the item at index; the later items move up.
	 */
	public void removeItem(int index) {
		items.remove(index);
		set(items.size());
	}
}
