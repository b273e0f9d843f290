/*
 * Stand-in for e(fx)clipse org.eclipse.fx.core.log.LoggerCreator: makes loggers that write through
 * java.util.logging.
 */
package org.eclipse.fx.core.log;

import java.util.logging.Level;

/**
 * Makes {@link Logger}s named after a class.
 */
public class LoggerCreator {

	/** Returns a logger named after the given class */
	public static Logger createLogger(Class<?> clazz) {
		return createLogger(clazz.getName());
	}

	/** Returns a logger of the given name */
	public static Logger createLogger(String name) {
		return new JulLogger(java.util.logging.Logger.getLogger(name));
	}

	/** A logger that hands each message to java.util.logging */
	private static class JulLogger implements Logger {

		private final java.util.logging.Logger logger;

		JulLogger(java.util.logging.Logger logger) {
			this.logger = logger;
		}

		/** Logs with the logger's name as the source, rather than this class */
		private void log(Level level, String message, Throwable t) {
			logger.logp(level, logger.getName(), null, message, t);
		}

		@Override
		public void debug(String message) {
			log(Level.FINE, message, null);
		}

		@Override
		public void info(String message) {
			log(Level.INFO, message, null);
		}

		@Override
		public void warning(String message) {
			log(Level.WARNING, message, null);
		}

		@Override
		public void warning(String message, Throwable t) {
			log(Level.WARNING, message, t);
		}

		@Override
		public void error(String message) {
			log(Level.SEVERE, message, null);
		}

		@Override
		public void error(String message, Throwable t) {
			log(Level.SEVERE, message, t);
		}
	}
}
