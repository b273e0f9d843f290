/*
 * Supplies the FX view renderer to Eclipse 4 contexts: compute builds an FXViewRendererImpl with
 * constructor and field dependencies injected from the requesting context.
 */
package com.soldarex.vdf.propertysheet.service.registration;

import com.soldarex.uidesigner.properties.impl.FXViewRendererImpl;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;

@Component(property = { IContextFunction.SERVICE_CONTEXT_KEY + ":String=com.soldarex.uidesigner.properties.FXViewRenderer" })
@SuppressWarnings("restriction")
public class FXViewRendererCF extends ContextFunction implements IContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		// make fails if a required dependency of the implementation cannot be found in the
		// context.
		return ContextInjectionFactory.make(FXViewRendererImpl.class, context);
	}

}
