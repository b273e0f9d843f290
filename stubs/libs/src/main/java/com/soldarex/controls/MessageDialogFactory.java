/*
 * Stand-in for the maker's com.soldarex.controls.MessageDialogFactory, written from its callers
 * in com.soldarex.vdf.propertysheet: modal JavaFX message dialogs, a DS component (so e4 contexts inject it).
 * Called on the JavaFX application thread.
 */
package com.soldarex.controls;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

import org.osgi.service.component.annotations.Component;

@Component(service = MessageDialogFactory.class)
public class MessageDialogFactory {

	public void openError(String title, String message, Throwable throwable) {
		open(AlertType.ERROR, title, throwable != null && throwable.getMessage() != null ? message + "\n\n" + throwable.getMessage() : message);
	}

	public void openWarning(String title, String message) {
		open(AlertType.WARNING, title, message);
	}

	/**
	 * True when the user answers OK.
	 */
	public boolean openQuestion(String title, String message) {
		return open(AlertType.CONFIRMATION, title, message) == ButtonType.OK;
	}

	private ButtonType open(AlertType type, String title, String message) {
		Alert alert = new Alert(type, message);
		alert.setTitle(title);
		alert.setHeaderText(null);
		return alert.showAndWait().orElse(ButtonType.CANCEL);
	}
}
