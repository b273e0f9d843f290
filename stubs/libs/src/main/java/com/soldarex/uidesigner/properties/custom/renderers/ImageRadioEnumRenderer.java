/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.custom.renderers.ImageRadioEnumRenderer,
 * named by a factory in com.soldarex.vdf.propertysheet: an enumeration property as a row of radio buttons, one
 * per enumerator, each showing a GraphicNode with the enumerator id as style class (the picture
 * comes from the stylesheet).
 */
package com.soldarex.uidesigner.properties.custom.renderers;

import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.properties.layout.FXGridDescription;
import com.soldarex.uidesigner.properties.layout.FXGridDescriptionFactory;
import com.soldarex.uidesigner.rcp.component.gen.types.Enumerator;
import com.soldarex.uidesigner.rcp.component.types.IEnumerationType;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.fx.ui.controls.image.GraphicNode;

public class ImageRadioEnumRenderer extends FXRenderer {

	private final BindingService bindingService;

	@Inject
	public ImageRadioEnumRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue,
			BindingService bindingService, ReadOnlyService readOnlyService) {
		super(modelNodes, propertyValue, readOnlyService);
		this.bindingService = bindingService;
	}

	@Override
	public Node doRender(FXGridCell cell, Node parent) {
		HBox result = new HBox();
		result.getStyleClass().add("ml-image-radio-enum");
		ToggleGroup group = new ToggleGroup();
		for (Enumerator enumerator : ((IEnumerationType) propertyValue.getNodeTypeProperty().getType()).getEnumerators()) {
			GraphicNode graphic = new GraphicNode();
			graphic.getStyleClass().add(enumerator.getId());
			RadioButton button = new RadioButton();
			button.setGraphic(graphic);
			button.setUserData(enumerator.getId());
			button.setTooltip(new Tooltip(enumerator.getLabel()));
			button.setToggleGroup(group);
			result.getChildren().add(button);
		}
		// the enumerator id of the selected button
		ObjectProperty<Object> selected = new SimpleObjectProperty<>();
		selected.addListener((o, oldId, newId) -> group.getToggles().forEach(toggle -> toggle.setSelected(Objects.equals(toggle.getUserData(), newId))));
		group.selectedToggleProperty().addListener((o, oldToggle, newToggle) -> {
			if (newToggle != null) {
				selected.set(newToggle.getUserData());
			}
		});
		disposeLater(bindingService.bind(modelNodes, propertyValue, selected, indeterminate -> result.pseudoClassStateChanged(INDETERMINATE, indeterminate)));
		result.disableProperty().bind(readOnlyService.getReadOnlyProperty(propertyValue));
		addNodeDecoration(result);
		return result;
	}

	@Override
	public FXGridDescription getGridDescription() {
		return FXGridDescriptionFactory.INSTANCE.createSimpleGrid(1, 1, this);
	}
}
