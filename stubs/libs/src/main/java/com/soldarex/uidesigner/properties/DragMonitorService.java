/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.DragMonitorService, a service renderers are given
 * (com.soldarex.vdf.propertysheet only passes it on): watches slider drags.
 */
package com.soldarex.uidesigner.properties;

public interface DragMonitorService {
}
