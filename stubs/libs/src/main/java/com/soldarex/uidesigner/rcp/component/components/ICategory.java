/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.components.ICategory: the
 * category of a node type. com.soldarex.vdf.propertysheet only returns null for it.
 */
package com.soldarex.uidesigner.rcp.component.components;

public interface ICategory {
}
