/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.renderers.FixedListRenderer,
 * written from its subclasses in com.soldarex.vdf.propertysheet: a list property in a FixedListControl, each
 * item rendered by the renderer the PropertyTypeRendererRegistry picks for it (see RendererNode
 * when there is none). Adding makes an item at the end, deleting drops one.
 */
package com.soldarex.uidesigner.properties.impl.renderers;

import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.LabelService;
import com.soldarex.uidesigner.properties.ProblemsService;
import com.soldarex.uidesigner.properties.PropertyTypeRendererRegistry;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.properties.control.AbstractListControl;
import com.soldarex.uidesigner.properties.control.FixedListControl;
import com.soldarex.uidesigner.properties.control.FixedTitledPaneListControl;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.properties.layout.FXGridDescription;
import com.soldarex.uidesigner.properties.layout.FXGridDescriptionFactory;
import com.soldarex.uidesigner.rcp.component.types.IListType;
import com.soldarex.uidesigner.rcp.component.types.IType;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.properties.ListObjectProperty;
import com.soldarex.uidesigner.rcp.document.properties.StructObjectProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.observable.FXObservableUtil;

public class FixedListRenderer extends FXRenderer {

	protected final LabelService labelService;
	private final PropertyTypeRendererRegistry propertyRendererRegistry;
	private final IEclipseContext context;
	private final Logger logger;
	private final Map<IPropertyValue, BindingService.ListItem> listItems = new HashMap<>();

	@Inject
	public FixedListRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue,
			BindingService bindingService, ReadOnlyService readOnlyService, LabelService labelService,
			PropertyTypeRendererRegistry propertyRendererRegistry, IEclipseContext context, @Log Logger logger, ProblemsService problemsService) {
		super(modelNodes, propertyValue, readOnlyService);
		this.labelService = labelService;
		this.propertyRendererRegistry = propertyRendererRegistry;
		this.context = context;
		this.logger = logger;
	}

	/**
	 * The list control showing the items in the cell; a titled pane with the property's label.
	 */
	protected FixedListControl<BindingService.ListItem> getListControl(FXGridCell cell) {
		return new FixedTitledPaneListControl<>(item -> new RendererNode(this, item, cell), labelService.getLabelProperty(propertyValue),
				getReadOnlyProperty(), getElementLabelProperty());
	}

	public BooleanExpression getReadOnlyProperty() {
		return readOnlyService.getReadOnlyProperty(propertyValue);
	}

	/**
	 * What one item is called: the id of the list's item type.
	 */
	protected StringExpression getElementLabelProperty() {
		IType itemType = ((IListType) propertyValue.getNodeTypeProperty().getType()).getItemType();
		return new SimpleStringProperty(itemType != null ? itemType.getId() : "item");
	}

	@Override
	public Node doRender(FXGridCell cell, Node parent) {
		FixedListControl<BindingService.ListItem> control = getListControl(cell);
		ListObjectProperty list = (ListObjectProperty) propertyValue.getObjectProperty();
		Runnable update = () -> control.values().setAll(Stream.of(list.getItems())
				.map(item -> listItems.computeIfAbsent(item, value -> () -> value)).collect(Collectors.toList()));
		disposeLater(FXObservableUtil.onChange(list, length -> update.run()));
		update.run();
		control.setOnCreateItem(() -> list.set(list.getItems().length + 1));
		control.setOnDeleteItem(list::removeItem);
		return control.getControl();
	}

	@Override
	public FXGridDescription getGridDescription() {
		return FXGridDescriptionFactory.INSTANCE.createSimpleGrid(1, 1, this);
	}

	/**
	 * The rendered node of one item; disposing it disposes the item's renderer. An item no factory
	 * offers a renderer for is shown by ValueRenderer or, for a struct, as a row per member.
	 */
	public static class RendererNode implements AbstractListControl.DisposableNode {

		private Node node;
		private IEclipseContext itemContext;
		private final List<RendererNode> members = new ArrayList<>();

		public RendererNode(FixedListRenderer renderer, BindingService.ListItem item, FXGridCell cell) {
			IPropertyValue value = item.getPropertyValue();
			Class<? extends FXRenderer> rendererClass = renderer.propertyRendererRegistry.getRendererClass(renderer.modelNodes, value);
			if (rendererClass == null && value.getObjectProperty() instanceof StructObjectProperty) {
				StructObjectProperty struct = (StructObjectProperty) value.getObjectProperty();
				GridPane rows = new GridPane();
				rows.setHgap(8);
				for (String id : struct.getMemberPropertyIds()) {
					IPropertyValue member = struct.getMemberProperty(id);
					if (!member.getNodeTypeProperty().isHidden()) {
						Label label = new Label();
						label.textProperty().bind(renderer.labelService.getLabelProperty(member));
						members.add(new RendererNode(renderer, () -> member, cell));
						rows.addRow(rows.getRowCount(), label, members.get(members.size() - 1).getNode());
					}
				}
				node = rows;
				return;
			}
			Class<? extends FXRenderer> made = rendererClass != null ? rendererClass : ValueRenderer.class;
			itemContext = renderer.context.createChild("list item " + value.getNodeTypeProperty().getIdPath());
			itemContext.set(IPropertyValue.class, value);
			try {
				node = ContextInjectionFactory.make(made, itemContext).doRender(cell, null);
			} catch (RuntimeException e) {
				renderer.logger.error("Cannot render " + value.getNodeTypeProperty().getIdPath(), e);
				node = new Label(e.toString());
			}
		}

		@Override
		public Node getNode() {
			return node;
		}

		@Override
		public void dispose() {
			members.forEach(RendererNode::dispose);
			if (itemContext != null) {
				itemContext.dispose();
			}
		}
	}
}
