/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.FXViewRenderer, named only by the context key
 * of com.soldarex.vdf.propertysheet's FXViewRendererCF: lays the renderers' grid cells out in a view.
 */
package com.soldarex.uidesigner.properties;

public interface FXViewRenderer {
}
