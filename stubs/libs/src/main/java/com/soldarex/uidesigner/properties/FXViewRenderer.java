/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.FXViewRenderer, named only by the context key
 * of 002_propertysheet's FXViewRendererCF: lays the renderers' grid cells out in a view.
 */
package com.soldarex.uidesigner.properties;

public interface FXViewRenderer {
}
