/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.ValidationService, a service renderers are given
 * (002_propertysheet only passes it on): runs the Validators the ValidatorFactory services choose.
 */
package com.soldarex.uidesigner.properties;

public interface ValidationService {
}
