package com.soldarex.vdf.core;

/** Exception that encapsulates a general Magic Leap error */
public class MLException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for errors that have no underlying cause.
	 */
	public MLException(String msg_arg) {
		super(msg_arg);
	}

	/**
	 * Keeps the underlying exception as the cause, so it is preserved in the stack trace.
	 */
	public MLException(String msg_arg, Exception cause_arg) {
		super(msg_arg, cause_arg);
	}
}
