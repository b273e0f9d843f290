/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.ProblemsService, a service renderers are given
 * (com.soldarex.vdf.propertysheet only passes it on): collects the problems of the shown properties.
 */
package com.soldarex.uidesigner.properties;

public interface ProblemsService {
}
