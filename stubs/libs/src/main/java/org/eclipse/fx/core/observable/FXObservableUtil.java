/*
 * Stand-in for e(fx)clipse's org.eclipse.fx.core.observable.FXObservableUtil, written from its
 * callers in com.soldarex.vdf.propertysheet: adds a listener and returns the Subscription that removes it.
 */
package org.eclipse.fx.core.observable;

import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;

import org.eclipse.fx.core.Subscription;

public final class FXObservableUtil {

	private FXObservableUtil() {
	}

	/**
	 * Calls the consumer with each new value.
	 */
	public static <T> Subscription onChange(ObservableValue<T> value, Consumer<? super T> consumer) {
		ChangeListener<T> listener = (o, oldValue, newValue) -> consumer.accept(newValue);
		value.addListener(listener);
		return () -> value.removeListener(listener);
	}

	public static <T> Subscription onChange(ObservableValue<T> value, ChangeListener<? super T> listener) {
		value.addListener(listener);
		return () -> value.removeListener(listener);
	}

	public static <E> Subscription onChange(ObservableSet<E> set, SetChangeListener<? super E> listener) {
		set.addListener(listener);
		return () -> set.removeListener(listener);
	}
}
