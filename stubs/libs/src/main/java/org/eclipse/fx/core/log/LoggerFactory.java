/*
 * Stand-in for e(fx)clipse's org.eclipse.fx.core.log.LoggerFactory, written from its callers in
 * com.soldarex.vdf.propertysheet (the stylesheet components receive it as an OSGi service).
 */
package org.eclipse.fx.core.log;

public interface LoggerFactory {

	Logger createLogger(String name);
}
