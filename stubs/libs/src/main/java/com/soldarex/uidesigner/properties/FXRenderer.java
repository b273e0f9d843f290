/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.FXRenderer, written from its
 * subclasses in com.soldarex.vdf.propertysheet: renders a selection of nodes, or one property of it, as JavaFX
 * nodes in the grid cells its grid description asks for. Made by ContextInjectionFactory in a
 * renderer context; disposing that context disposes the renderer.
 */
package com.soldarex.uidesigner.properties;

import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.properties.layout.FXGridDescription;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.ArrayList;
import java.util.List;

import javafx.css.PseudoClass;
import javafx.scene.Node;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.Subscription;

public abstract class FXRenderer {

	/**
	 * Set on an editing node while the selected nodes' values differ.
	 */
	protected static final PseudoClass INDETERMINATE = PseudoClass.getPseudoClass("indeterminate");

	/**
	 * The selected nodes; a copy the renderer may reorder.
	 */
	protected final List<IModelNode> modelNodes;
	/**
	 * The rendered property; null for a renderer of whole nodes.
	 */
	protected final IPropertyValue propertyValue;
	protected final ReadOnlyService readOnlyService;

	@Inject
	private IEclipseContext rendererContext;

	private final List<Subscription> subscriptions = new ArrayList<>();

	protected FXRenderer(List<IModelNode> modelNodes) {
		this(modelNodes, null, null);
	}

	protected FXRenderer(List<IModelNode> modelNodes, IPropertyValue propertyValue, ReadOnlyService readOnlyService) {
		this.modelNodes = new ArrayList<>(modelNodes);
		this.propertyValue = propertyValue;
		this.readOnlyService = readOnlyService;
	}

	/**
	 * The node shown in the cell; parent is the node next to it (the property's label).
	 */
	public abstract Node doRender(FXGridCell cell, Node parent);

	public abstract FXGridDescription getGridDescription();

	/**
	 * Disposes what was handed to disposeLater, newest first.
	 */
	@PreDestroy
	public void dispose() {
		for (int i = subscriptions.size() - 1; i >= 0; i--) {
			subscriptions.get(i).dispose();
		}
		subscriptions.clear();
	}

	protected void disposeLater(Subscription subscription) {
		subscriptions.add(subscription);
	}

	/**
	 * Lets the renderer context's NodeDecoratorService decorate an editing node; nothing happens
	 * without one.
	 */
	protected void addNodeDecoration(Node node) {
		NodeDecoratorService decorator = rendererContext != null ? rendererContext.get(NodeDecoratorService.class) : null;
		if (decorator != null) {
			disposeLater(decorator.decorate(node, rendererContext, modelNodes, propertyValue));
		}
	}

	/**
	 * The renderer context, or null when the renderer was not made by injection.
	 */
	protected IEclipseContext getRendererContext() {
		return rendererContext;
	}
}
