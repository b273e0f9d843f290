/*
 * Stand-in for the framework's renderers of plain values, which the properties view engine uses
 * for a property no FXPropertyRendererFactory offers a renderer for: a check box for a boolean, a
 * combo box of the enumerators for an enumeration, a text field for a string or an integer (written
 * on Enter or when it loses focus), else the value as text.
 */
package com.soldarex.uidesigner.properties.impl.renderers;

import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.properties.layout.FXGridDescription;
import com.soldarex.uidesigner.properties.layout.FXGridDescriptionFactory;
import com.soldarex.uidesigner.rcp.component.gen.types.Enumerator;
import com.soldarex.uidesigner.rcp.component.types.IEnumerationType;
import com.soldarex.uidesigner.rcp.component.types.IType;
import com.soldarex.uidesigner.rcp.component.types.impl.BuiltInType;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

import javax.inject.Inject;
import javax.inject.Named;

public class ValueRenderer extends FXRenderer {

	private final BindingService bindingService;

	@Inject
	public ValueRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue,
			BindingService bindingService, ReadOnlyService readOnlyService) {
		super(modelNodes, propertyValue, readOnlyService);
		this.bindingService = bindingService;
	}

	@Override
	public Node doRender(FXGridCell cell, Node parent) {
		IType type = propertyValue.getNodeTypeProperty().getType();
		Node result;
		if (type == BuiltInType.BOOLEAN) {
			CheckBox box = new CheckBox();
			disposeLater(bindingService.bind(modelNodes, propertyValue, box.selectedProperty(), box::setIndeterminate));
			result = box;
		} else if (type instanceof IEnumerationType) {
			List<Enumerator> enumerators = ((IEnumerationType) type).getEnumerators();
			ComboBox<Object> box = new ComboBox<>();
			enumerators.forEach(enumerator -> box.getItems().add(enumerator.getId()));
			box.setConverter(new StringConverter<>() {
				@Override
				public String toString(Object id) {
					return enumerators.stream().filter(e -> Objects.equals(e.getId(), id)).map(Enumerator::getLabel).findFirst().orElse(Objects.toString(id, ""));
				}

				@Override
				public Object fromString(String label) {
					return null;
				}
			});
			disposeLater(bindingService.bind(modelNodes, propertyValue, box.valueProperty(), indeterminate -> box.pseudoClassStateChanged(INDETERMINATE, indeterminate)));
			result = box;
		} else if (type == BuiltInType.STRING || type == BuiltInType.INTEGER) {
			result = textField(type == BuiltInType.STRING ? text -> text : ValueRenderer::toLong);
		} else {
			Label label = new Label();
			label.textProperty().bind(propertyValue.getObjectProperty().asString());
			return label;
		}
		result.disableProperty().bind(readOnlyService.getReadOnlyProperty(propertyValue));
		addNodeDecoration(result);
		return result;
	}

	/**
	 * A field whose text is written as toModel of it; text toModel refuses (null) is reverted.
	 */
	private TextField textField(Function<String, Object> toModel) {
		TextField field = new TextField();
		StringProperty committed = new SimpleStringProperty();
		committed.addListener((o, oldText, newText) -> field.setText(newText));
		disposeLater(bindingService.bind(modelNodes, propertyValue, committed, indeterminate -> field.pseudoClassStateChanged(INDETERMINATE, indeterminate),
				toModel, modelValue -> Objects.toString(modelValue, "")));
		Runnable commit = () -> {
			if (toModel.apply(field.getText()) != null) {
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
		return field;
	}

	private static Object toLong(String text) {
		try {
			return Long.valueOf(text.strip());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public FXGridDescription getGridDescription() {
		return FXGridDescriptionFactory.INSTANCE.createSimpleGrid(1, 1, this);
	}
}
