/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.TooltipService, a service renderers are given
 * (com.soldarex.vdf.propertysheet only passes it on): gives the shown properties their tooltips.
 */
package com.soldarex.uidesigner.properties;

public interface TooltipService {
}
