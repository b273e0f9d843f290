/*
 * Supplies the node type renderer registry to Eclipse 4 contexts, building a
 * NodeTypeRendererRegistryImpl through injection from the context that performs the lookup.
 */
package com.soldarex.vdf.propertysheet.service.registration;

import com.soldarex.uidesigner.properties.impl.NodeTypeRendererRegistryImpl;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;

/**
 * The key string must match the name callers look up; with any other string, lookups of that name
 * are not answered by this function.
 */
@Component(property = { IContextFunction.SERVICE_CONTEXT_KEY + ":String=com.soldarex.uidesigner.properties.NodeTypeRendererRegistry" })
@SuppressWarnings("restriction")
public class NodeTypeRendererRegistryCF extends ContextFunction implements IContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		return ContextInjectionFactory.make(NodeTypeRendererRegistryImpl.class, context);
	}

}
