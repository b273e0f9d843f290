/*
 * Stand-in for e(fx)clipse's org.eclipse.fx.core.command.Command, written from its callers in
 * com.soldarex.vdf.propertysheet: an action with an enabled state. The parameters handed to the action and to
 * the enabled check are an empty map.
 */
package org.eclipse.fx.core.command;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

public interface Command<T> {

	/**
	 * Runs the action and returns its result, empty for a null result.
	 */
	Optional<T> execute();

	/**
	 * Recomputes the enabled state.
	 */
	void evaluate();

	/**
	 * The state computed by the last evaluate(); true before the first one.
	 */
	boolean isEnabled();

	static Command<Void> createCommand(Runnable action) {
		return createCommand(params -> {
			action.run();
			return null;
		});
	}

	static <T> Command<T> createCommand(Function<Map<String, String>, T> action) {
		return createCommand(action, params -> true);
	}

	static <T> Command<T> createCommand(Function<Map<String, String>, T> action, Predicate<Map<String, String>> enabled) {
		return new Command<T>() {
			private boolean isEnabled = true;

			@Override
			public Optional<T> execute() {
				return Optional.ofNullable(action.apply(Collections.emptyMap()));
			}

			@Override
			public void evaluate() {
				isEnabled = enabled.test(Collections.emptyMap());
			}

			@Override
			public boolean isEnabled() {
				return isEnabled;
			}
		};
	}
}
