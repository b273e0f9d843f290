/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.PropertyTypeRendererRegistryImpl,
 * made by com.soldarex.vdf.propertysheet's PropertyTypeRendererRegistryCF: picks among the registered
 * FXPropertyRendererFactory services (outside OSGi, the factories added by hand).
 */
package com.soldarex.uidesigner.properties.impl;

import com.soldarex.uidesigner.properties.FXPropertyRendererFactory;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.PropertyTypeRendererRegistry;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

import javax.annotation.PreDestroy;

public class PropertyTypeRendererRegistryImpl implements PropertyTypeRendererRegistry {

	private final ServiceList<FXPropertyRendererFactory> factories = new ServiceList<>(FXPropertyRendererFactory.class);

	public void addFactory(FXPropertyRendererFactory factory) {
		factories.add(factory);
	}

	@Override
	public Class<? extends FXRenderer> getRendererClass(List<IModelNode> modelNodes, IPropertyValue propertyValue) {
		FXPropertyRendererFactory best = factories.best(factory -> factory.isApplicable(modelNodes, propertyValue));
		return best != null ? best.getRendererClass() : null;
	}

	@PreDestroy
	public void dispose() {
		factories.close();
	}
}
