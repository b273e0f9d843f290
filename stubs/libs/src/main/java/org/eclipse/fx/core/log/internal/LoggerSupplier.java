/*
 * Stand-in for e(fx)clipse's supplier of @Log Logger injection: a DS component that e4 dependency
 * injection asks for every value qualified with org.eclipse.fx.core.log.Log.
 */
package org.eclipse.fx.core.log.internal;

import org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier;
import org.eclipse.e4.core.di.suppliers.IObjectDescriptor;
import org.eclipse.e4.core.di.suppliers.IRequestor;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.LoggerCreator;
import org.osgi.service.component.annotations.Component;

@Component(service = ExtendedObjectSupplier.class, property = ExtendedObjectSupplier.SERVICE_CONTEXT_KEY + "=org.eclipse.fx.core.log.Log")
public class LoggerSupplier extends ExtendedObjectSupplier {

	/**
	 * The logger named by the qualifier, or after the class it is injected into.
	 */
	@Override
	public Object get(IObjectDescriptor descriptor, IRequestor requestor, boolean track, boolean group) {
		Log log = descriptor.getQualifier(Log.class);
		String name = log != null && !log.value().isEmpty() ? log.value() : requestor.getRequestingObjectClass().getName();
		return LoggerCreator.createLogger(name);
	}
}
