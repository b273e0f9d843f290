/*
 * Shows a list property as a fixed titled-pane list in which each element sits in its own small
 * titled group. getListControl builds a SelectionListControl whose cell factory wraps each
 * ListItem in a RendererNode tied to this renderer and the grid cell. The control makes a
 * TargetListItem for each element. Its createListNode puts the cell's node in a styled HBox,
 * places that inside a TitledGroup titled by the element's label, and adds the group to the item.
 * Read-only state comes straight from ReadOnlyService, and the layout is a simple grid.
 */
package com.soldarex.vdf.propertysheet.model.renderer;

import com.soldarex.controls.pane.TitledGroup;
import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.properties.LabelService;
import com.soldarex.uidesigner.properties.ProblemsService;
import com.soldarex.uidesigner.properties.PropertyTypeRendererRegistry;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.properties.control.AbstractListControl;
import com.soldarex.uidesigner.properties.control.FixedListControl;
import com.soldarex.uidesigner.properties.control.FixedTitledPaneListControl;
import com.soldarex.uidesigner.properties.impl.renderers.FixedListRenderer;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.properties.layout.FXGridDescription;
import com.soldarex.uidesigner.properties.layout.FXGridDescriptionFactory;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.properties.StructObjectProperty;
import com.soldarex.uidesigner.rcp.document.utils.PropertyUtils;

import java.util.List;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.HBox;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class SelectionListRenderer extends FixedListRenderer {

	/**
	 * Kept here as well as in the superclass because the inner TargetListItem logs through it when
	 * an element's value has the wrong kind.
	 */
	private Logger logger;


	@Inject
	public SelectionListRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue,
						 BindingService bindingService, ReadOnlyService readOnlyService, LabelService labelService,
						 PropertyTypeRendererRegistry propertyRendererRegistry, IEclipseContext context,
						 @Log Logger logger, ProblemsService problemsService) {
		super(modelNodes, propertyValue, bindingService, readOnlyService, labelService, propertyRendererRegistry, context, logger, problemsService);
		this.logger = logger;
	}

	/**
	 * Passes the property's label as the pane title, along with the read-only expression and the
	 * element label expression, so the control's header and editability follow these bindings.
	 */
	@Override
	protected FixedListControl<BindingService.ListItem> getListControl(FXGridCell cell) {
		return new SelectionListControl((item)-> {
			// The factory casts each item to BindingService.ListItem. Each element gets its own
			// RendererNode bound to the same grid cell.
			return new RendererNode(this, (BindingService.ListItem) item, cell);
				}, labelService.getLabelProperty(propertyValue), getReadOnlyProperty(), getElementLabelProperty());
	}

	/**
	 * Reads the read-only state from ReadOnlyService for this property on each call.
	 */
	@Override
	public BooleanExpression getReadOnlyProperty() {
		return readOnlyService.getReadOnlyProperty(propertyValue);
	}

	@Override
	public FXGridDescription getGridDescription() {
		// Asks the shared grid factory for a simple grid, with both size arguments set to 1 and
		// this renderer as the owner.
		return FXGridDescriptionFactory.INSTANCE.createSimpleGrid(1, 1, this);
	}

	/**
	 * Extends the titled-pane list control only to replace how each element's item is built.
	 * createItem just calls the base method unchanged.
	 */
	private class SelectionListControl extends FixedTitledPaneListControl<BindingService.ListItem> {

		SelectionListControl(ListCellFactory<BindingService.ListItem> listCellFactory, StringExpression title, BooleanExpression readOnly,
			StringExpression elementLabelProperty) {
			super(listCellFactory, title, readOnly, elementLabelProperty);
		}

		@Override
		protected void createItem() {
			super.createItem();
		}

		/**
		 * The id from the base control is passed unchanged into TargetListItem.
		 */
		@Override
		protected FixedListItem createListItem(BindingService.ListItem item, int id) {
			return new TargetListItem(item, id);
		}

		private class TargetListItem extends FixedListItem {

			public TargetListItem(BindingService.ListItem listItem, int id) {
				super(SelectionListControl.this, listItem, id);
			}

			/**
			 * The empty body means these items set up no drag and drop handlers.
			 */
			protected void configureDragAndDrop() {

			}

			@Override
			protected void createListNode(BindingService.ListItem item, DisposableNode currentNode) {
				ObjectProperty<Object> objectProperty = item.getPropertyValue().getObjectProperty();
				// If the value is not a StructObjectProperty, this only logs the id path, for
				// example "a, b" for path [a, b]. It then goes on to build the node anyway.
				if ( !(objectProperty instanceof StructObjectProperty) ) {
					logger.error("Property " + String.join(", ", PropertyUtils.getIdPath(item.getPropertyValue())) + " is not a StructObjectProperty.");
				}
				// Each element gets its own small TitledGroup. Its title stays bound to the
				// element's label, so renaming an element updates the header.
				TitledGroup container = TitledGroup.small(new TitledGroup());
				container.titleProperty().bind(labelService.getLabelProperty(item.getPropertyValue()));
				HBox listNode = new HBox();
				// The "ml-list-item-node" style class lets stylesheets target the row that holds
				// the element's editor.
				listNode.getStyleClass().add("ml-list-item-node");
				listNode.getChildren().addAll(currentNode.getNode());
				container.setContent(listNode);
				// Adds the group to this list item's own children, which is how the element
				// appears inside the pane.
				getChildren().add(container);
			}
		}
	}
}
