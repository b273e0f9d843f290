/*
 * Renders the image tracking targets list as a vertical stack of collapsible groups, one per item,
 * with a Delete button in each group header and a create button in a footer.
 * VBoxAccordionListControl owns an observable set of expanded item positions. Each TargetListItem
 * binds its TitledGroup to that set in both directions, so expanding, deleting and creating items
 * all go through the set.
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
import com.soldarex.uidesigner.properties.impl.renderers.AccordionItemsListRenderer;
import com.soldarex.uidesigner.properties.impl.renderers.FixedListRenderer;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.properties.layout.FXGridDescription;
import com.soldarex.uidesigner.properties.layout.FXGridDescriptionFactory;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringExpression;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.observable.FXObservableUtil;
import org.eclipse.fx.ui.controls.image.GraphicNode;

public class ImageTrackingTargetsListRenderer extends AccordionItemsListRenderer {

    /**
     * The selection comes from the context entry named fx.properties.model.selection. Every
     * argument passes unchanged to AccordionItemsListRenderer.
     */
    @Inject
    public ImageTrackingTargetsListRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue, BindingService bindingService,
        ReadOnlyService readOnlyService, LabelService labelService, PropertyTypeRendererRegistry propertyRendererRegistry, IEclipseContext parentContext, @Log Logger logger,
        ProblemsService problemService) {
        super(modelNodes, propertyValue, bindingService, readOnlyService, labelService, propertyRendererRegistry, parentContext, logger, problemService);
    }

    @Override
    protected FixedListControl<BindingService.ListItem> getListControl(FXGridCell cell) {
        // Each item is drawn by a FixedListRenderer.RendererNode tied to this renderer and cell.
        // The control follows this renderer's read-only and element-label properties.
        return new VBoxAccordionListControl(item -> new FixedListRenderer.RendererNode(this, item, cell), getReadOnlyProperty(), getElementLabelProperty());
    }

    @Override
    public FXGridDescription getGridDescription() {
        // A 1-by-1 grid places the whole accordion in one cell.
        return FXGridDescriptionFactory.INSTANCE.createSimpleGrid(1, 1, this);
    }

    /**
     * Vertical list control that shows each item in a collapsible group.
     */
    @SuppressWarnings("restriction")
    class VBoxAccordionListControl extends FixedListControl<BindingService.ListItem> {

        /**
         * Wraps each rendered item in a small TitledGroup and keeps the group's expanded state in
         * step with expandedIndices.
         */
        private class TargetListItem extends FixedListControl.FixedListItem {

            private static final String STYLECLASS_LIST_DELETE_ITEM = "ml-accordion-list-delete-item";

            public TargetListItem(BindingService.ListItem item, int initialIndex) {
                super(VBoxAccordionListControl.this, item, initialIndex);
            }

            @Override
            protected void createListNode(BindingService.ListItem item, AbstractListControl.DisposableNode newNode) {
                TitledGroup container = TitledGroup.small(new TitledGroup() {

                    @Override
                    protected Node getCustomControls() {
                        Button removeButton = new Button("Delete");
                        removeButton.getStyleClass().add(TargetListItem.STYLECLASS_LIST_DELETE_ITEM);
                        removeButton.setGraphic(new GraphicNode());
                        removeButton.setOnAction(evt -> {
                            // The position is read at click time because earlier deletions may
                            // have moved this item.
                            final int index = TargetListItem.this.getIndex();
                            // The set is fixed before delete(). For example, with {1, 3} expanded,
                            // deleting item 1 leaves {3}, and the shift then gives {2}.
                            expandedIndices.remove(index);
                            decreaseIndicesAfter(index);
                            TargetListItem.this.delete();
                        });
                        // Deleting is blocked once the list holds lowerBound() items or fewer.
                        removeButton.disableProperty().bind(values().sizeProperty().lessThanOrEqualTo(lowerBound()));
                        // The button is shown only on an expanded group of an editable list.
                        removeButton.visibleProperty().bind(readOnlyProperty().not().and(expandedProperty()));
                        return removeButton;
                    }

                    private void decreaseIndicesAfter(int index) {
                        // Positions above the deleted one drop by one, and lower ones stay.
                        // Clearing and refilling the set notifies every item's set listener.
                        final List<Integer> shiftedIndices = expandedIndices.stream().map(i -> i > index ? i - 1 : i).collect(Collectors.toList());
                        expandedIndices.clear();
                        expandedIndices.addAll(shiftedIndices);
                    }
                });
                container.titleProperty().bind(labelService.getLabelProperty(item.getPropertyValue()));
                final int index = values().indexOf(item);
                // When no group is open, the item being built opens, so the list shows at least
                // one expanded group.
                if (expandedIndices.isEmpty()) {
                    expandedIndices.add(index);
                }
                // Each set change re-reads this item's current position rather than a captured
                // one, so the state stays right after deletions shift positions.
                FXObservableUtil.onChange(expandedIndices, (SetChangeListener<Integer>) change -> {
                    int i = values().indexOf(item);
                    container.setExpanded(expandedIndices.contains(i));
                });
                // Applies the initial state, since the listener above reacts only to later
                // changes.
                container.setExpanded(expandedIndices.contains(index));
                // The reverse direction: toggling the group adds or removes its current position.
                // Adding a position already present, or removing one that is absent, changes
                // nothing.
                FXObservableUtil.onChange(container.expandedProperty(), (observable, oldValue, newValue) -> {
                    final int itemIndex = values().indexOf(item);
                    if (newValue) {
                        expandedIndices.add(itemIndex);
                    } else {
                        expandedIndices.remove(itemIndex);
                    }
                });
                // The rendered node sits in an HBox that becomes the group content, and the group
                // is appended to this item's children.
                HBox listNode = new HBox();
                listNode.getStyleClass().add("ml-list-item-node");
                listNode.getChildren().addAll(newNode.getNode());
                container.setContent(listNode);
                getChildren().add(container);
            }

            @Override
            protected void configureDragAndDrop() {
                // drag-n-drop is not supported
            }
        }

        /**
         * Indexes into values() of the currently expanded groups. The set is shared by every
         * TargetListItem of this control.
         */
        private ObservableSet<Integer> expandedIndices = FXCollections.observableSet();

        public VBoxAccordionListControl(AbstractListControl.ListCellFactory<BindingService.ListItem> listCellFactory, BooleanExpression readOnly, StringExpression elementLabel) {
            super(listCellFactory, readOnly, elementLabel);
            // configureControl casts getControl() to VBox, so it relies on the control being the
            // VBox that createControlInternal builds.
            configureControl();
        }

        @Override
        protected void configureControl() {
            VBox container = (VBox) getControl();
            container.setPrefHeight(Control.USE_COMPUTED_SIZE);
            container.setPrefWidth(100000);
            container.getStyleClass().add("ml-list-control-contents");
            Node footer = createListFooter();

            // The item groups come first and the footer with the create button last.
            container.getChildren().addAll(valuesList, footer);
        }

        protected Node createListFooter() {
            VBox footer = new VBox();
            footer.getStyleClass().add("ml-list-control-footer");
            footer.getChildren().add(createCreateButton());
            return footer;
        }

        @Override
        protected Node createControlInternal() {
            return new VBox();
        }

        @Override
        protected void addFeedbackNode(Node node) {
            ((VBox) getControl()).getChildren().add(node);
        }

        @Override
        protected void handleContextMenu(ContextMenuEvent event) {
            VBox contents = (VBox) getControl();
            ContextMenu listContextMenu = createListContextMenu();
            double x = event.getScreenX();
            double y = event.getScreenY();
            // Consuming the event keeps it from bubbling to parent nodes. The auto-hiding menu
            // opens at the click's screen position.
            event.consume();
            listContextMenu.setAutoHide(true);
            listContextMenu.show(contents, x, y);
        }

        @Override
        protected FixedListItem createListItem(BindingService.ListItem item, int initialIndex) {
            return new TargetListItem(item, initialIndex);
        }

        @Override
        protected void createItem() {
            super.createItem();
            // After a create, if there is more than one value, only the last position stays
            // expanded: with three values the set becomes {2}. A single value leaves the set
            // alone.
            if (values().size() > 1) {
                expandedIndices.clear();
                expandedIndices.add(values().size() - 1);
            }
        }

    }
}
