package com.soldarex.vdf.propertysheet.service.registration;

import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.vdf.propertysheet.model.ControlPanelModel;
import com.soldarex.vdf.propertysheet.model.SparseDeviceNodeType;

import java.util.List;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.IContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;

/**
 * Publishes the default state service of the shown nodes under the DefaultStateService key: the
 * ConfigurationsDefaultStateService for a sparse device's sheet, the control panel model's for a
 * control panel, none for other nodes.
 */
@Component(property = { IContextFunction.SERVICE_CONTEXT_KEY + ":String=com.soldarex.uidesigner.rcp.document.service.DefaultStateService" })
public class DefaultStateServiceCF extends ContextFunction implements IContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		// The properties view's current selection, the same key the renderers are given.
		@SuppressWarnings("unchecked")
		List<IModelNode> selection = (List<IModelNode>) context.get("fx.properties.model.selection");
		if (selection == null || selection.isEmpty()) {
			return null;
		}
		// Only the first selected node's type decides, so a mixed selection follows its first
		// node.
		if (selection.get(0).getNodeType() instanceof SparseDeviceNodeType) {
			// Looked up by name; if nothing is registered under that name, this yields null and
			// nodes stay undecorated.
			return context.get("ConfigurationsDefaultStateService");
		}
		ControlPanelModel controlPanel = context.get(ControlPanelModel.class);
		// The control panel's service applies only when the first node is among its active model
		// nodes.
		if (controlPanel != null && controlPanel.getActiveModelNodes().containsValue(selection.get(0))) {
			return controlPanel.createDefaultStateService(context);
		}
		return null;
	}
}
