/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.BindingService, written from its
 * callers in com.soldarex.vdf.propertysheet: binds a JavaFX property to a property value on each selected node.
 */
package com.soldarex.uidesigner.properties;

import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.Property;

import org.eclipse.fx.core.Subscription;

public interface BindingService {

	/**
	 * One item of a list property.
	 */
	interface ListItem {
		IPropertyValue getPropertyValue();
	}

	/**
	 * Binds target both ways to the value (on every node of modelNodes that has the value's id path).
	 * The target shows modelToTarget of the first node's value, and indeterminate is told whether
	 * the nodes' values differ; a target change is written to every node as targetToModel of it,
	 * unless that is null. Disposing the subscription ends the binding.
	 */
	<T, M> Subscription bind(List<IModelNode> modelNodes, IPropertyValue value, Property<T> target, Consumer<Boolean> indeterminate,
			Function<T, M> targetToModel, Function<M, T> modelToTarget);

	/**
	 * The same without conversion.
	 */
	default <T> Subscription bind(List<IModelNode> modelNodes, IPropertyValue value, Property<T> target, Consumer<Boolean> indeterminate) {
		return bind(modelNodes, value, target, indeterminate, Function.identity(), Function.identity());
	}
}
