package com.soldarex.vdf.propertysheet.service.registration;

import com.soldarex.uidesigner.properties.impl.ReadOnlyServiceImpl;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.vdf.propertysheet.model.SparseDeviceNodeType;
import com.soldarex.vdf.propertysheet.renderers.VDFReadOnlyService;

import java.util.List;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;

/**
 * Publishes the read-only rules under the ReadOnlyService key: those of VDFReadOnlyService, which
 * are written for the control panel's types, except on a sparse device's sheet, whose properties
 * are read-only as the device's schema says.
 */
@Component(property = { IContextFunction.SERVICE_CONTEXT_KEY + ":String=com.soldarex.uidesigner.properties.ReadOnlyService" })
public class ReadOnlyServiceCF extends ContextFunction implements IContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		// Read from the same selection key as DefaultStateServiceCF, and again only the first node
		// decides.
		@SuppressWarnings("unchecked")
		List<IModelNode> selection = (List<IModelNode>) context.get("fx.properties.model.selection");
		if (selection != null && !selection.isEmpty() && selection.get(0).getNodeType() instanceof SparseDeviceNodeType) {
			// The base service is also made by injection, so it gets the same context as the VDF
			// one.
			return ContextInjectionFactory.make(ReadOnlyServiceImpl.class, context);
		}
		// Made by injection so the selection values it takes ("VRSelectedNodes", "VRSelectionScalable")
		// come from the requesting context.
		return ContextInjectionFactory.make(VDFReadOnlyService.class, context);
	}
}
