/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.control.AbstractListControl, written
 * from its callers in com.soldarex.vdf.propertysheet, which use only its nested types: how a list control makes
 * the node of one item.
 */
package com.soldarex.uidesigner.properties.control;

import javafx.scene.Node;

public abstract class AbstractListControl<T> {

	/**
	 * Makes the node of an item.
	 */
	public interface ListCellFactory<T> {
		DisposableNode create(T item);
	}

	/**
	 * A node with what it holds on to, released by dispose() when the node is dropped.
	 */
	public interface DisposableNode {
		Node getNode();

		default void dispose() {
		}
	}
}
