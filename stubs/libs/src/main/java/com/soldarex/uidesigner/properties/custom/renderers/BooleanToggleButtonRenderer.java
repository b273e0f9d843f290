/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.custom.renderers.BooleanToggleButtonRenderer,
 * written from its subclass in com.soldarex.vdf.propertysheet: a toggle button bound to a boolean property.
 */
package com.soldarex.uidesigner.properties.custom.renderers;

import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.LabelService;
import com.soldarex.uidesigner.properties.ProblemsService;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.properties.TooltipService;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.properties.layout.FXGridDescription;
import com.soldarex.uidesigner.properties.layout.FXGridDescriptionFactory;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ToggleButton;

import javax.inject.Inject;
import javax.inject.Named;

public class BooleanToggleButtonRenderer extends FXRenderer {

	private final BindingService bindingService;

	@Inject
	public BooleanToggleButtonRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue,
			BindingService bindingService, ReadOnlyService readOnlyService, ProblemsService problemsService, LabelService labelService,
			TooltipService tooltipService) {
		super(modelNodes, propertyValue, readOnlyService);
		this.bindingService = bindingService;
	}

	/**
	 * A ToggleButton, selected while the property is true.
	 */
	@Override
	public Node doRender(FXGridCell cell, Node parent) {
		ToggleButton button = new ToggleButton();
		button.getStyleClass().add("ml-boolean-toggle-button");
		disposeLater(bindingService.bind(modelNodes, propertyValue, button.selectedProperty(), indeterminate -> button.pseudoClassStateChanged(INDETERMINATE, indeterminate)));
		button.disableProperty().bind(readOnlyService.getReadOnlyProperty(propertyValue));
		addNodeDecoration(button);
		return button;
	}

	@Override
	public FXGridDescription getGridDescription() {
		return FXGridDescriptionFactory.INSTANCE.createSimpleGrid(1, 1, this);
	}
}
