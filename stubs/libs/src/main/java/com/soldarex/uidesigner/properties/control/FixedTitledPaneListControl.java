/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.control.FixedTitledPaneListControl,
 * written from its subclass in com.soldarex.vdf.propertysheet: the fixed list inside a titled pane.
 */
package com.soldarex.uidesigner.properties.control;

import com.soldarex.uidesigner.properties.BindingService;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringExpression;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.VBox;

public class FixedTitledPaneListControl<T extends BindingService.ListItem> extends FixedListControl<T> {

	public FixedTitledPaneListControl(ListCellFactory<T> cellFactory, StringExpression title, BooleanExpression readOnly, StringExpression elementLabel) {
		super(cellFactory, readOnly, elementLabel);
		((TitledPane) getControl()).textProperty().bind(title);
		configureControl();
	}

	@Override
	protected void configureControl() {
		contents().getChildren().addAll(valuesList, createCreateButton());
	}

	@Override
	protected Node createControlInternal() {
		VBox contents = new VBox();
		contents.getStyleClass().add("ml-list-control-contents");
		return new TitledPane("", contents);
	}

	@Override
	protected void addFeedbackNode(Node node) {
		contents().getChildren().add(node);
	}

	@Override
	protected void handleContextMenu(ContextMenuEvent event) {
		event.consume();
		createListContextMenu().show(getControl(), event.getScreenX(), event.getScreenY());
	}

	private VBox contents() {
		return (VBox) ((TitledPane) getControl()).getContent();
	}
}
