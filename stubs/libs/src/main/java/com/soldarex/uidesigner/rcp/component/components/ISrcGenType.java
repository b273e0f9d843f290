/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.components.ISrcGenType: source
 * generation data of a node type. com.soldarex.vdf.propertysheet only returns null for it.
 */
package com.soldarex.uidesigner.rcp.component.components;

public interface ISrcGenType {
}
