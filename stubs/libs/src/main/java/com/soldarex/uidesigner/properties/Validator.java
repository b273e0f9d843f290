/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.Validator, written from its
 * implementors in com.soldarex.vdf.propertysheet: checks a value before it is written.
 */
package com.soldarex.uidesigner.properties;

import org.eclipse.fx.core.Status;

public interface Validator {

	/**
	 * OK, or an error saying what is wrong with the value.
	 */
	Status validate(Object value);
}
