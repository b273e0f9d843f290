/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.NodeTypeRendererRegistryImpl, made by
 * com.soldarex.vdf.propertysheet's NodeTypeRendererRegistryCF as the NodeTypeRendererRegistry: picks among the
 * registered FXNodeRendererFactory services (outside OSGi, the factories added by hand).
 */
package com.soldarex.uidesigner.properties.impl;

import com.soldarex.uidesigner.properties.FXNodeRendererFactory;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.NodeTypeRendererRegistry;
import com.soldarex.uidesigner.rcp.document.IModelNode;

import java.util.List;

import javax.annotation.PreDestroy;

public class NodeTypeRendererRegistryImpl implements NodeTypeRendererRegistry {

	private final ServiceList<FXNodeRendererFactory> factories = new ServiceList<>(FXNodeRendererFactory.class);

	public void addFactory(FXNodeRendererFactory factory) {
		factories.add(factory);
	}

	@Override
	public Class<? extends FXRenderer> getRendererClass(List<IModelNode> selectedNodes) {
		FXNodeRendererFactory best = factories.best(factory -> factory.isApplicable(selectedNodes));
		return best != null ? best.getRendererClass() : null;
	}

	@PreDestroy
	public void dispose() {
		factories.close();
	}
}
