/*
 * Stand-in for the maker's com.soldarex.controls.pane.TitledGroup, written from its callers in
 * com.soldarex.vdf.propertysheet: a collapsible group, a header (expand arrow, title, custom controls) above
 * its content.
 */
package com.soldarex.controls.pane;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class TitledGroup extends VBox {

	private final StringProperty title = new SimpleStringProperty(this, "title", "");
	private final BooleanProperty expanded = new SimpleBooleanProperty(this, "expanded", true);
	private final ObjectProperty<Node> content = new SimpleObjectProperty<>(this, "content");

	public TitledGroup() {
		getStyleClass().add("titled-group");
		Label arrow = new Label();
		arrow.getStyleClass().add("titled-group-arrow");
		arrow.textProperty().bind(expanded.map(e -> e ? "\u25BE" : "\u25B8"));
		Label titleLabel = new Label();
		titleLabel.getStyleClass().add("titled-group-title");
		titleLabel.textProperty().bind(title);
		titleLabel.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(titleLabel, Priority.ALWAYS);
		HBox header = new HBox(arrow, titleLabel);
		header.getStyleClass().add("titled-group-header");
		header.setOnMouseClicked(e -> setExpanded(!isExpanded()));
		Node customControls = getCustomControls();
		if (customControls != null) {
			header.getChildren().add(customControls);
		}
		StackPane contentPane = new StackPane();
		contentPane.getStyleClass().add("titled-group-content");
		contentPane.visibleProperty().bind(expanded);
		contentPane.managedProperty().bind(expanded);
		content.addListener((o, oldContent, newContent) -> {
			contentPane.getChildren().setAll(newContent != null ? List.of(newContent) : List.<Node>of());
		});
		getChildren().addAll(header, contentPane);
	}

	/**
	 * Gives the group the small style and returns it.
	 */
	public static TitledGroup small(TitledGroup group) {
		group.getStyleClass().add("small");
		return group;
	}

	/**
	 * Extra controls at the end of the header; none here. Called once from the constructor.
	 */
	protected Node getCustomControls() {
		return null;
	}

	public StringProperty titleProperty() {
		return title;
	}

	public BooleanProperty expandedProperty() {
		return expanded;
	}

	public boolean isExpanded() {
		return expanded.get();
	}

	public void setExpanded(boolean expanded) {
		this.expanded.set(expanded);
	}

	public void setContent(Node content) {
		this.content.set(content);
	}
}
