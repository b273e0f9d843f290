/*
 * Supplies the property type renderer registry to Eclipse 4 contexts, creating a
 * PropertyTypeRendererRegistryImpl via dependency injection from the context that requests it.
 */
package com.soldarex.vdf.propertysheet.service.registration;

import com.soldarex.uidesigner.properties.impl.PropertyTypeRendererRegistryImpl;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;

/**
 * Registered under IContextFunction because the class implements it directly; the key property
 * routes lookups of the registry interface name here.
 */
@Component(property = { IContextFunction.SERVICE_CONTEXT_KEY + ":String=com.soldarex.uidesigner.properties.PropertyTypeRendererRegistry" })
@SuppressWarnings("restriction")
public class PropertyTypeRendererRegistryCF extends ContextFunction implements IContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		return ContextInjectionFactory.make(PropertyTypeRendererRegistryImpl.class, context);
	}

}
