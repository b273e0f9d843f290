/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.PropertiesViewEngineImpl, made by
 * 002_propertysheet's PropertiesViewEngineCF as the PropertiesViewEngine. What it does on screen is
 * not written yet.
 */
package com.soldarex.uidesigner.properties.impl;

import com.soldarex.uidesigner.properties.PropertiesViewEngine;

public class PropertiesViewEngineImpl implements PropertiesViewEngine {
}
