/*
 * Supplies the tooltip service to Eclipse 4 contexts: compute builds a PropertiesTooltipService
 * with dependencies injected from the context that looked it up.
 */
package com.soldarex.vdf.propertysheet.service.registration;

import com.soldarex.uidesigner.properties.impl.PropertiesTooltipService;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;

@Component(property = { IContextFunction.SERVICE_CONTEXT_KEY + ":String=com.soldarex.uidesigner.properties.TooltipService" })
@SuppressWarnings("restriction")
public class TooltipServiceCF extends ContextFunction implements IContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		// A new object is made per compute call; the context argument decides which dependencies
		// it receives.
		return ContextInjectionFactory.make(PropertiesTooltipService.class, context);
	}
}
