/*
 * Stand-in for e(fx)clipse org.eclipse.fx.core.log.Logger: only the methods the core calls.
 */
package org.eclipse.fx.core.log;

/**
 * A named logger, made by {@link LoggerCreator}.
 */
public interface Logger {

	/** Logs a debug message */
	void debug(String message);

	/** Logs an information message */
	void info(String message);

	/** Logs a warning */
	void warning(String message);

	/** Logs a warning with its cause */
	void warning(String message, Throwable t);

	/** Logs an error */
	void error(String message);

	/** Logs an error with its cause */
	void error(String message, Throwable t);
}
