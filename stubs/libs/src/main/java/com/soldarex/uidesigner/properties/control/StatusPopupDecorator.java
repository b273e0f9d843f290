/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.control.StatusPopupDecorator, written
 * from its caller in com.soldarex.vdf.propertysheet: while a status is an error or a warning, the node gets the
 * pseudo-class :error or :warning and a popup with the message below it.
 */
package com.soldarex.uidesigner.properties.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;

import org.eclipse.fx.core.Status;
import org.eclipse.fx.core.Subscription;

public final class StatusPopupDecorator {

	private static final PseudoClass ERROR = PseudoClass.getPseudoClass("error");
	private static final PseudoClass WARNING = PseudoClass.getPseudoClass("warning");

	private StatusPopupDecorator() {
	}

	public static Subscription apply(Node node, ObservableValue<Status> status) {
		Tooltip popup = new Tooltip();
		popup.getStyleClass().add("ml-status-popup");
		ChangeListener<Status> listener = (o, oldStatus, newStatus) -> show(node, popup, newStatus);
		status.addListener(listener);
		show(node, popup, status.getValue());
		return () -> {
			status.removeListener(listener);
			show(node, popup, null);
		};
	}

	private static void show(Node node, Tooltip popup, Status status) {
		boolean error = status != null && status.is(Status.State.ERROR);
		boolean warning = status != null && status.is(Status.State.WARNING);
		node.pseudoClassStateChanged(ERROR, error);
		node.pseudoClassStateChanged(WARNING, warning);
		if (!error && !warning) {
			Tooltip.uninstall(node, popup);
			popup.hide();
			return;
		}
		popup.setText(status.getMessage());
		Tooltip.install(node, popup);
		if (node.getScene() != null && node.getScene().getWindow() != null && node.getScene().getWindow().isShowing()) {
			Bounds bounds = node.localToScreen(node.getBoundsInLocal());
			popup.show(node, bounds.getMinX(), bounds.getMaxY());
		}
	}
}
