/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.validation.FloatRangeValidator,
 * written from its subclasses in com.soldarex.vdf.propertysheet: accepts a number within [min, max], the bounds
 * included; an empty bound leaves that side open.
 */
package com.soldarex.uidesigner.properties.impl.validation;

import com.soldarex.uidesigner.properties.Validator;

import java.util.Optional;

import org.eclipse.fx.core.Status;

public class FloatRangeValidator implements Validator {

	private final Optional<Float> min;
	private final Optional<Float> max;

	public FloatRangeValidator(Optional<Float> min, Optional<Float> max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public Status validate(Object value) {
		if (!(value instanceof Number) || Float.isNaN(((Number) value).floatValue())) {
			return Status.status(Status.State.ERROR, 0, "Not a number: " + value, null);
		}
		float number = ((Number) value).floatValue();
		if (min.isPresent() && number < min.get()) {
			return Status.status(Status.State.ERROR, 0, value + " is less than " + min.get(), null);
		}
		if (max.isPresent() && number > max.get()) {
			return Status.status(Status.State.ERROR, 0, value + " is greater than " + max.get(), null);
		}
		return Status.ok();
	}
}
