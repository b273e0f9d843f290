/*
 * Answers lookups of IUndoContext in an Eclipse 4 context with a new UndoContext.
 */
package com.soldarex.vdf.propertysheet.service.registration;

import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.IContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;

@Component(property = { IContextFunction.SERVICE_CONTEXT_KEY + ":String=org.eclipse.core.commands.operations.IUndoContext" })
@SuppressWarnings("restriction")
public class UndoContextCF extends ContextFunction implements IContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		// Built with new, so it takes nothing from the context; each compute call returns a
		// distinct undo context object.
		return new UndoContext();
	}
}
