/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.PropertiesViewEngine, named only by the context
 * key of 002_propertysheet's PropertiesViewEngineCF: builds the property sheet of a selection.
 */
package com.soldarex.uidesigner.properties;

public interface PropertiesViewEngine {
}
