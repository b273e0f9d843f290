/*
 * Hands both the default-state query and the reset to the injected ControlPanelModel, so the model
 * holds all state.
 */
package com.soldarex.vdf.propertysheet.service;

import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.service.DefaultStateService;
import com.soldarex.vdf.propertysheet.model.ControlPanelModel;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;

import javax.inject.Inject;

import org.eclipse.fx.core.command.Command;
import org.osgi.service.component.annotations.Component;

@Component
public class ControlPanelDefaultStateService implements DefaultStateService {
	@Inject
	ControlPanelModel controlPanel;

	@Override
	public BooleanExpression defaultStateProperty(IModelNode modelNode, IPropertyValue propertyValue) {
		return controlPanel.getDefaultStateForProperty(modelNode, propertyValue);
	}

	@Override
	public Command<Void> restoreDefaultState(IModelNode modelNode, IPropertyValue propertyValue) {
		// The command only changes anything when the model reports that the reset happened.
		return Command.createCommand(() -> {
			if (controlPanel.resetToDefaultState(modelNode, propertyValue)) {
				// The cast requires the model to hand back a writable BooleanProperty. Setting it
				// to true lets observers, such as the modified pseudo-class binding, see the
				// default state at once.
				BooleanProperty booleanProperty = (BooleanProperty) defaultStateProperty(modelNode, propertyValue);
				booleanProperty.set(true);					
			}
		});
	}


}
