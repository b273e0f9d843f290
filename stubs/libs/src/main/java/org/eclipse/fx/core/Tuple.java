/*
 * Stand-in for e(fx)clipse org.eclipse.fx.core.Tuple: only what the core uses.
 */
package org.eclipse.fx.core;

/**
 * An immutable pair of values.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public class Tuple<A, B> {

	/** The first value */
	public final A value1;
	/** The second value */
	public final B value2;

	public Tuple(A value1, B value2) {
		this.value1 = value1;
		this.value2 = value2;
	}
}
