/*
 * Stand-in for e(fx)clipse's org.eclipse.fx.core.log.Log, written from its callers in
 * com.soldarex.vdf.propertysheet: the qualifier of an injected Logger (@Inject @Log Logger logger).
 */
package org.eclipse.fx.core.log;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Qualifier
@Documented
@Target({ ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface Log {
	/**
	 * The logger name; empty means the name of the class the logger is injected into.
	 */
	String value() default "";
}
