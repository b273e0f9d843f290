/*
 * Answers lookups of IOperationHistory in an Eclipse 4 context with a DefaultOperationHistory.
 */
package com.soldarex.vdf.propertysheet.service.registration;

import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.IContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;

@Component(property = { IContextFunction.SERVICE_CONTEXT_KEY + ":String=org.eclipse.core.commands.operations.IOperationHistory" })
@SuppressWarnings("restriction")
public class OperationHistoryCF extends ContextFunction implements IContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		// Created with new rather than through injection, so the history receives nothing from the
		// context; each compute call yields a fresh instance.
		return new DefaultOperationHistory();
	}

}
