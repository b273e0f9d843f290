/*
 * Stand-in for e(fx)clipse org.eclipse.fx.core.Subscription: only what the core calls.
 */
package org.eclipse.fx.core;

/**
 * A registration that can be undone.
 */
@FunctionalInterface
public interface Subscription {

	/** Undoes the registration */
	void dispose();
}
