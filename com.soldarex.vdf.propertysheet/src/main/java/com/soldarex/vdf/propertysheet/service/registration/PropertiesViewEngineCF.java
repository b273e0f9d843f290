/*
 * Supplies the properties view engine to Eclipse 4 contexts by building a PropertiesViewEngineImpl
 * whose injected fields and constructor come from the requesting context.
 */
package com.soldarex.vdf.propertysheet.service.registration;

import com.soldarex.uidesigner.properties.impl.PropertiesViewEngineImpl;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;

@Component(property = { IContextFunction.SERVICE_CONTEXT_KEY + ":String=com.soldarex.uidesigner.properties.PropertiesViewEngine" })
@SuppressWarnings("restriction")
public class PropertiesViewEngineCF extends ContextFunction implements IContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		// contextKey is ignored; the component property alone ties this function to its key.
		return ContextInjectionFactory.make(PropertiesViewEngineImpl.class, context);
	}

}
