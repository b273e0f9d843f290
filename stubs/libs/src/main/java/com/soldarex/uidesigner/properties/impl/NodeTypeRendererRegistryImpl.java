/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.NodeTypeRendererRegistryImpl, made by
 * 002_propertysheet's NodeTypeRendererRegistryCF as the NodeTypeRendererRegistry. Picking
 * the node renderer factory is not written yet.
 */
package com.soldarex.uidesigner.properties.impl;

import com.soldarex.uidesigner.properties.NodeTypeRendererRegistry;

public class NodeTypeRendererRegistryImpl implements NodeTypeRendererRegistry {
}
