/*
 * Stand-in for e(fx)clipse's org.eclipse.fx.core.ThreadSynchronize, written from its callers in
 * com.soldarex.vdf.propertysheet: runs code on the UI thread, now or after a delay. JavaFXThreadSynchronize is
 * the JavaFX implementation.
 */
package org.eclipse.fx.core;

public interface ThreadSynchronize {

	void asyncExec(Runnable runnable);

	/**
	 * Runs the runnable on the UI thread after delay milliseconds; disposing the subscription
	 * before then cancels it.
	 */
	Subscription scheduleExecution(long delay, Runnable runnable);
}
