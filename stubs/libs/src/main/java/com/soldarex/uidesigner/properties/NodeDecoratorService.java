/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.NodeDecoratorService, written from its
 * implementor in com.soldarex.vdf.propertysheet: decorates an editing node a renderer made
 * (FXRenderer.addNodeDecoration).
 */
package com.soldarex.uidesigner.properties;

import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

import javafx.scene.Node;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.Subscription;

public interface NodeDecoratorService {

	/**
	 * Decorates the node; disposing the result takes the decoration off. rendererContext may be null.
	 */
	Subscription decorate(Node node, IEclipseContext rendererContext, List<IModelNode> modelNodes, IPropertyValue propertyValue);
}
