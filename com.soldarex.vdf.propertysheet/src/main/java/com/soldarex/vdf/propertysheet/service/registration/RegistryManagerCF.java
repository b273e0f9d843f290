/*
 * Answers lookups of the ScriptingManager class name in an Eclipse 4 context with the object
 * returned by ScriptingManager.instance().
 */
package com.soldarex.vdf.propertysheet.service.registration;

import com.soldarex.uidesigner.rcp.document.accessor.impl.ScriptingManager;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.IContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;

@Component(property = { IContextFunction.SERVICE_CONTEXT_KEY + ":String=com.soldarex.uidesigner.rcp.document.accessor.impl.ScriptingManager" })
@SuppressWarnings("restriction")
public class RegistryManagerCF extends ContextFunction implements IContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		// Obtained from instance() rather than made through injection, so the context injects
		// nothing into it.
		return ScriptingManager.instance();
	}

}
