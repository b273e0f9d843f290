/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.renderers.SimpleFloatRenderer,
 * named by a factory in com.soldarex.vdf.propertysheet: a float property in a text field, written (as a Double)
 * on Enter or when the field loses focus; text that is not a number is reverted.
 */
package com.soldarex.uidesigner.properties.impl.renderers;

import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.properties.layout.FXGridDescription;
import com.soldarex.uidesigner.properties.layout.FXGridDescriptionFactory;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.TextField;

import javax.inject.Inject;
import javax.inject.Named;

public class SimpleFloatRenderer extends FXRenderer {

	private final BindingService bindingService;

	@Inject
	public SimpleFloatRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue,
			BindingService bindingService, ReadOnlyService readOnlyService) {
		super(modelNodes, propertyValue, readOnlyService);
		this.bindingService = bindingService;
	}

	@Override
	public Node doRender(FXGridCell cell, Node parent) {
		TextField field = new TextField();
		field.getStyleClass().add("ml-float-field");
		StringProperty committed = new SimpleStringProperty();
		committed.addListener((o, oldText, newText) -> field.setText(newText));
		disposeLater(bindingService.bind(modelNodes, propertyValue, committed, indeterminate -> field.pseudoClassStateChanged(INDETERMINATE, indeterminate),
				text -> (Object) toDouble(text), modelValue -> modelValue != null ? modelValue.toString() : ""));
		Runnable commit = () -> {
			if (toDouble(field.getText()) != null) {
				committed.set(field.getText());
			} else {
				field.setText(committed.get());
			}
		};
		field.setOnAction(event -> commit.run());
		field.focusedProperty().addListener((o, wasFocused, focused) -> {
			if (!focused) {
				commit.run();
			}
		});
		field.editableProperty().bind(readOnlyService.getReadOnlyProperty(propertyValue).not());
		addNodeDecoration(field);
		return field;
	}

	@Override
	public FXGridDescription getGridDescription() {
		return FXGridDescriptionFactory.INSTANCE.createSimpleGrid(1, 1, this);
	}

	private static Double toDouble(String text) {
		try {
			return Double.valueOf(text.strip());
		} catch (NumberFormatException | NullPointerException e) {
			return null;
		}
	}
}
