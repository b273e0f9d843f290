/*
 * Stand-in for e(fx)clipse's LoggerFactory service: a DS component making the loggers of
 * LoggerCreator (java.util.logging).
 */
package org.eclipse.fx.core.log.internal;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;
import org.eclipse.fx.core.log.LoggerFactory;
import org.osgi.service.component.annotations.Component;

@Component
public class JulLoggerFactory implements LoggerFactory {

	@Override
	public Logger createLogger(String name) {
		return LoggerCreator.createLogger(name);
	}
}
