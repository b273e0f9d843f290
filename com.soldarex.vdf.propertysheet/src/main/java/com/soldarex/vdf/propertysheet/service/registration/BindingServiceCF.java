/*
 * Supplies the binding service to Eclipse 4 contexts: each compute call builds an
 * UndoableBindingService whose dependencies are injected from the requesting context.
 */
package com.soldarex.vdf.propertysheet.service.registration;

import com.soldarex.uidesigner.properties.impl.UndoableBindingService;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;

/**
 * Declaring IContextFunction directly lets the component register under that interface; the key
 * property names the lookup it answers.
 */
@Component(property = { IContextFunction.SERVICE_CONTEXT_KEY + ":String=com.soldarex.uidesigner.properties.BindingService" })
@SuppressWarnings("restriction")
public class BindingServiceCF extends ContextFunction implements IContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		return ContextInjectionFactory.make(UndoableBindingService.class, context);
	}

}
