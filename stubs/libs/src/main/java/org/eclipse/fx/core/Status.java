/*
 * Stand-in for e(fx)clipse's org.eclipse.fx.core.Status, written from its callers in
 * com.soldarex.vdf.propertysheet: the result of an operation, OK or one of the other states with a message.
 */
package org.eclipse.fx.core;

public interface Status {

	enum State {
		ERROR, WARNING, CANCEL, OK
	}

	State getState();

	String getMessage();

	default boolean isOk() {
		return getState() == State.OK;
	}

	/**
	 * True when this status is in one of the given states.
	 */
	default boolean is(State... states) {
		for (State s : states) {
			if (s == getState()) {
				return true;
			}
		}
		return false;
	}

	static Status ok() {
		return status(State.OK, 0, "", null);
	}

	static Status status(State state, int code, String message, Throwable throwable) {
		return new Status() {
			@Override
			public State getState() {
				return state;
			}

			@Override
			public String getMessage() {
				return message;
			}

			@Override
			public String toString() {
				return state + " (" + code + "): " + message + (throwable != null ? " - " + throwable : "");
			}
		};
	}
}
