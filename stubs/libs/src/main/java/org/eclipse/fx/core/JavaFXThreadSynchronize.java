/*
 * Stand-in for e(fx)clipse's JavaFX implementation of ThreadSynchronize, a DS component (so e4
 * contexts inject it as the ThreadSynchronize service): the UI thread is the JavaFX application
 * thread.
 */
package org.eclipse.fx.core;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

import org.osgi.service.component.annotations.Component;

@Component(service = ThreadSynchronize.class)
public class JavaFXThreadSynchronize implements ThreadSynchronize {

	@Override
	public void asyncExec(Runnable runnable) {
		Platform.runLater(runnable);
	}

	@Override
	public Subscription scheduleExecution(long delay, Runnable runnable) {
		PauseTransition pause = new PauseTransition(Duration.millis(delay));
		pause.setOnFinished(e -> runnable.run());
		Platform.runLater(pause::play);
		return () -> Platform.runLater(pause::stop);
	}
}
