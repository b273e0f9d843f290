/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.NodeTypeRendererRegistry, named only by the context
 * key of 002_propertysheet's NodeTypeRendererRegistryCF: picks the FXNodeRendererFactory with the
 * highest score for a selection.
 */
package com.soldarex.uidesigner.properties;

public interface NodeTypeRendererRegistry {
}
