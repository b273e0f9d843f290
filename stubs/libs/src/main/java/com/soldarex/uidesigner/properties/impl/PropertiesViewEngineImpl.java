/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.PropertiesViewEngineImpl, made by
 * com.soldarex.vdf.propertysheet's PropertiesViewEngineCF as the PropertiesViewEngine. Each renderer is made by
 * injection in its own child context holding the selection, the property value and the services
 * renderers take; the order of a type's properties is that of its IViewModelProvider service,
 * if any.
 */
package com.soldarex.uidesigner.properties.impl;

import com.soldarex.uidesigner.properties.DragMonitorService;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.IViewModelProvider;
import com.soldarex.uidesigner.properties.LabelService;
import com.soldarex.uidesigner.properties.NodeDecoratorService;
import com.soldarex.uidesigner.properties.NodeTypeRendererRegistry;
import com.soldarex.uidesigner.properties.ProblemsService;
import com.soldarex.uidesigner.properties.PropertiesViewEngine;
import com.soldarex.uidesigner.properties.PropertyTypeRendererRegistry;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.properties.ValidationService;
import com.soldarex.uidesigner.properties.impl.renderers.FixedListRenderer;
import com.soldarex.uidesigner.properties.impl.renderers.ValueRenderer;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.properties.ListObjectProperty;
import com.soldarex.uidesigner.rcp.document.properties.StructObjectProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.Subscription;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

public class PropertiesViewEngineImpl implements PropertiesViewEngine {

	/**
	 * The context key of the selected nodes (List of IModelNode).
	 */
	public static final String SELECTION = "fx.properties.model.selection";

	private static final Logger LOGGER = LoggerCreator.createLogger(PropertiesViewEngineImpl.class);

	private final IEclipseContext context;
	private final NodeTypeRendererRegistry nodeRendererRegistry;
	private final PropertyTypeRendererRegistry propertyRendererRegistry;
	private final ValidationServiceImpl validationService = new ValidationServiceImpl();
	private final ServiceList<IViewModelProvider> viewModels = new ServiceList<>(IViewModelProvider.class);
	private final ServiceList<NodeDecoratorService> decorators = new ServiceList<>(NodeDecoratorService.class);

	@Inject
	public PropertiesViewEngineImpl(IEclipseContext context, NodeTypeRendererRegistry nodeRendererRegistry,
			PropertyTypeRendererRegistry propertyRendererRegistry) {
		this.context = context;
		this.nodeRendererRegistry = nodeRendererRegistry;
		this.propertyRendererRegistry = propertyRendererRegistry;
	}

	@Override
	public Subscription render(List<IModelNode> selection, Pane parent) {
		IEclipseContext sheet = context.createChild("properties of " + selection);
		sheet.set(SELECTION, selection);
		sheet.set(NodeTypeRendererRegistry.class, nodeRendererRegistry);
		sheet.set(PropertyTypeRendererRegistry.class, propertyRendererRegistry);
		// what the application's context does not provide
		setDefault(sheet, ReadOnlyService.class, ReadOnlyServiceImpl::new);
		setDefault(sheet, LabelService.class, PropertiesLabelService::new);
		setDefault(sheet, ValidationService.class, () -> validationService);
		setDefault(sheet, ProblemsService.class, ProblemsServiceImpl::new);
		setDefault(sheet, DragMonitorService.class, DragMonitorServiceImpl::new);
		sheet.set(NodeDecoratorService.class, (node, rendererContext, modelNodes, propertyValue) -> {
			List<Subscription> decorations = new ArrayList<>();
			decorators.get().forEach(decorator -> decorations.add(decorator.decorate(node, rendererContext, modelNodes, propertyValue)));
			return () -> decorations.forEach(Subscription::dispose);
		});

		Class<? extends FXRenderer> nodeRenderer = nodeRendererRegistry.getRendererClass(selection);
		if (nodeRenderer != null) {
			parent.getChildren().add(render(sheet, nodeRenderer, null, parent));
		} else if (!selection.isEmpty()) {
			GridPane grid = new GridPane();
			grid.getStyleClass().add("ml-properties-sheet");
			grid.setHgap(8);
			grid.setVgap(4);
			IModelNode node = selection.get(0);
			Map<String, IPropertyValue> values = node.getPropertyMap();
			addRows(grid, sheet, selection, members(node.getNodeType().getId(), values.keySet(), values::get), 0);
			parent.getChildren().add(grid);
		}
		return sheet::dispose;
	}

	/**
	 * A label and an editor per visible property; a struct no factory renders gets a label and its
	 * members below it, a list one the full width.
	 */
	private void addRows(GridPane grid, IEclipseContext sheet, List<IModelNode> selection, List<IPropertyValue> values, int depth) {
		LabelService labelService = sheet.get(LabelService.class);
		for (IPropertyValue value : values) {
			if (value.getNodeTypeProperty().isHidden()) {
				continue;
			}
			Label label = new Label();
			label.textProperty().bind(labelService.getLabelProperty(value));
			label.setPadding(new Insets(0, 0, 0, 12 * depth));
			int row = grid.getRowCount();
			Class<? extends FXRenderer> rendererClass = propertyRendererRegistry.getRendererClass(selection, value);
			Object object = value.getObjectProperty();
			if (rendererClass == null && object instanceof StructObjectProperty) {
				StructObjectProperty struct = (StructObjectProperty) object;
				grid.add(label, 0, row, 2, 1);
				addRows(grid, sheet, selection, members(value.getNodeTypeProperty().getType().getId(), struct.getMemberPropertyIds(), struct::getMemberProperty), depth + 1);
			} else if (object instanceof ListObjectProperty) {
				grid.add(render(sheet, rendererClass != null ? rendererClass : FixedListRenderer.class, value, null), 0, row, 2, 1);
			} else {
				grid.add(label, 0, row);
				grid.add(render(sheet, rendererClass != null ? rendererClass : ValueRenderer.class, value, label), 1, row);
			}
		}
	}

	/**
	 * The values of the ids, in the order of the view model of the type when there is one.
	 */
	private List<IPropertyValue> members(String typeId, Collection<String> ids, Function<String, IPropertyValue> values) {
		Collection<String> ordered = ids;
		for (IViewModelProvider viewModel : viewModels.get()) {
			if (viewModel.getTypeId().equals(typeId)) {
				ordered = viewModel.getPropertyIds();
			}
		}
		List<IPropertyValue> result = new ArrayList<>();
		for (String id : ordered) {
			IPropertyValue value = values.apply(id);
			if (value != null) {
				result.add(value);
			}
		}
		return result;
	}

	/**
	 * The node of a renderer made in a child context of the sheet, rendered in the parent (the
	 * sheet's pane for a node renderer, a property's label); on failure a label saying so.
	 */
	private Node render(IEclipseContext sheet, Class<? extends FXRenderer> rendererClass, IPropertyValue value, Node parent) {
		String name = value != null ? String.join(".", value.getNodeTypeProperty().getIdPath()) : rendererClass.getSimpleName();
		IEclipseContext rendererContext = sheet.createChild(name);
		if (value != null) {
			rendererContext.set(IPropertyValue.class, value);
		}
		try {
			FXRenderer renderer = ContextInjectionFactory.make(rendererClass, rendererContext);
			Node node = renderer.doRender(new FXGridCell(0, 0), parent);
			if (node.getId() == null) {
				node.setId(name);
			}
			return node;
		} catch (RuntimeException e) {
			LOGGER.error("Cannot render " + name + " with " + rendererClass.getName(), e);
			return new Label(e.toString());
		}
	}

	private static <T> void setDefault(IEclipseContext context, Class<T> type, Supplier<T> value) {
		if (!context.containsKey(type)) {
			context.set(type, value.get());
		}
	}

	@PreDestroy
	public void dispose() {
		validationService.dispose();
		viewModels.close();
		decorators.close();
	}
}
