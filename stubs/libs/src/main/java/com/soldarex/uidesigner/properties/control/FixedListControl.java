/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.control.FixedListControl, written
 * from its subclasses in com.soldarex.vdf.propertysheet: a list editor showing one FixedListItem per value, with
 * a create button and context menu. It edits nothing itself: creating and deleting go to the
 * handlers its owner sets, which change the model and then values().
 */
package com.soldarex.uidesigner.properties.control;

import com.soldarex.uidesigner.properties.BindingService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.VBox;

public abstract class FixedListControl<T extends BindingService.ListItem> extends AbstractListControl<T> {

	private final ListCellFactory<T> cellFactory;
	private final BooleanExpression readOnly;
	private final StringExpression elementLabel;
	private final Node control;
	private final ListProperty<T> values = new SimpleListProperty<>(FXCollections.observableArrayList());
	private final List<DisposableNode> cellNodes = new ArrayList<>();
	private Runnable onCreateItem = () -> {
	};
	private IntConsumer onDeleteItem = index -> {
	};

	/**
	 * The container of the items' nodes; configureControl places it in the control.
	 */
	protected final VBox valuesList = new VBox();

	/**
	 * Makes the control (createControlInternal) and gives it the empty-list note
	 * (addFeedbackNode); configureControl is left to the subclass.
	 */
	protected FixedListControl(ListCellFactory<T> cellFactory, BooleanExpression readOnly, StringExpression elementLabel) {
		this.cellFactory = cellFactory;
		this.readOnly = readOnly;
		this.elementLabel = elementLabel;
		this.control = createControlInternal();
		valuesList.getStyleClass().add("ml-list-control-values");
		values.addListener((ListChangeListener<T>) change -> updateItems());
		Label empty = new Label();
		empty.getStyleClass().add("ml-list-control-empty");
		empty.textProperty().bind(Bindings.concat("No ", elementLabel));
		empty.visibleProperty().bind(values.emptyProperty());
		empty.managedProperty().bind(values.emptyProperty());
		addFeedbackNode(empty);
		control.setOnContextMenuRequested(event -> {
			if (!readOnly.get()) {
				handleContextMenu(event);
			}
		});
	}

	/**
	 * Puts valuesList and the create button into the control.
	 */
	protected abstract void configureControl();

	protected abstract Node createControlInternal();

	/**
	 * Adds a note about the list to the control.
	 */
	protected abstract void addFeedbackNode(Node node);

	protected abstract void handleContextMenu(ContextMenuEvent event);

	/**
	 * The list item showing the value at index; this one shows the cell node alone.
	 */
	protected FixedListItem createListItem(T item, int index) {
		return new FixedListItem(this, item, index) {
			@Override
			protected void createListNode(BindingService.ListItem listItem, DisposableNode node) {
				getChildren().add(node.getNode());
			}
		};
	}

	/**
	 * Asks the owner for a new value at the end.
	 */
	protected void createItem() {
		onCreateItem.run();
	}

	public Node getControl() {
		return control;
	}

	public ListProperty<T> values() {
		return values;
	}

	/**
	 * The fewest values the list may have; an item cannot be deleted at it.
	 */
	public int lowerBound() {
		return 0;
	}

	public BooleanExpression readOnlyProperty() {
		return readOnly;
	}

	public void setOnCreateItem(Runnable onCreateItem) {
		this.onCreateItem = onCreateItem;
	}

	/**
	 * Called with the index of the value to delete.
	 */
	public void setOnDeleteItem(IntConsumer onDeleteItem) {
		this.onDeleteItem = onDeleteItem;
	}

	protected Node createCreateButton() {
		Button button = new Button();
		button.getStyleClass().add("ml-list-control-create");
		button.textProperty().bind(Bindings.concat("Add ", elementLabel));
		button.disableProperty().bind(readOnly);
		button.setOnAction(event -> createItem());
		return button;
	}

	protected ContextMenu createListContextMenu() {
		MenuItem add = new MenuItem();
		add.textProperty().bind(Bindings.concat("Add ", elementLabel));
		add.setOnAction(event -> createItem());
		return new ContextMenu(add);
	}

	private void updateItems() {
		cellNodes.forEach(DisposableNode::dispose);
		cellNodes.clear();
		List<Node> items = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) {
			T value = values.get(i);
			DisposableNode cellNode = cellFactory.create(value);
			cellNodes.add(cellNode);
			FixedListItem item = createListItem(value, i);
			item.createListNode(value, cellNode);
			item.configureDragAndDrop();
			items.add(item);
		}
		valuesList.getChildren().setAll(items);
	}

	/**
	 * The node of one value in the list.
	 */
	public abstract static class FixedListItem extends VBox {

		private final FixedListControl<?> control;
		private final BindingService.ListItem item;

		/**
		 * index is the value's position when the item is made; getIndex() gives the current one.
		 */
		protected FixedListItem(FixedListControl<?> control, BindingService.ListItem item, int index) {
			this.control = control;
			this.item = item;
			getStyleClass().add("ml-list-item");
		}

		/**
		 * Places the cell node made for the item into this one.
		 */
		protected abstract void createListNode(BindingService.ListItem item, DisposableNode node);

		/**
		 * Hook for reordering by drag and drop; the list offers none.
		 */
		protected void configureDragAndDrop() {
		}

		public int getIndex() {
			return control.values().indexOf(item);
		}

		public void delete() {
			control.onDeleteItem.accept(getIndex());
		}
	}
}
