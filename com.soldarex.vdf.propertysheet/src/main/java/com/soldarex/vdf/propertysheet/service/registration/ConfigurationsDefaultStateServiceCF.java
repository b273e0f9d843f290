/*
 * Supplies ConfigurationsDefaultStateService to Eclipse 4 contexts by building it with
 * dependencies injected from the context that asks for it.
 */
package com.soldarex.vdf.propertysheet.service.registration;

import com.soldarex.vdf.propertysheet.service.ConfigurationsDefaultStateService;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;

/**
 * The key is the short name ConfigurationsDefaultStateService rather than a class name, so lookups
 * must use that exact string; the service is declared explicitly as IContextFunction.
 */
@Component(name = "com.soldarex.vdf.propertysheet.service.ConfigurationsDefaultStateService", service = IContextFunction.class, property = { IContextFunction.SERVICE_CONTEXT_KEY + ":String=ConfigurationsDefaultStateService" })
@SuppressWarnings("restriction")
public class ConfigurationsDefaultStateServiceCF extends ContextFunction implements IContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		return ContextInjectionFactory.make(ConfigurationsDefaultStateService.class, context);
	}

}
