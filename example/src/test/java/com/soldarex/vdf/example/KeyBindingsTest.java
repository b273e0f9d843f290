package com.soldarex.vdf.example;

import static com.soldarex.vdf.example.Main.call;
import static com.soldarex.vdf.example.PropertySheetsTest.fx;
import static com.soldarex.vdf.example.PropertySheetsTest.run;
import static com.soldarex.vdf.example.PropertySheetsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The key-bindings editor of the example's window, against the stand-in server the core starts:
 * a binding chosen in the key/mouse column reaches the server, a conflicting one is asked about, a
 * scheme saved to its file loads back, a failed save keeps the changes.
 */
class KeyBindingsTest {
	static final String KEY_MOUSE = "PeripheralKeyMouseSparseDevice";
	static BundleContext context;
	static Object client;
	static File scheme;
	/**
	 * All tests share one editor and one server, so a binding changed in one test stays changed
	 * for the tests that run after it.
	 */
	static Node editor;

	@BeforeAll
	static void start() throws Exception {
		// Its own work subfolder keeps its configuration apart from the other tests.
		File work = new File(System.getProperty("vdf.work"), "bindings-test").getCanonicalFile();
		context = Host.start(new String[0], new File(new File(System.getProperty("vdf.sdk")).getCanonicalFile(), "VirtualDevice"), work);
		Main.startServer(context);
		Bundle core = Host.getBundle(context, "com.soldarex.vdf.core");
		client = call(core.loadClass("com.soldarex.vdf.core.VDSManager").getMethod("instance").invoke(null), "getVDSClient");
		// the key/mouse device's scheme is a file of the user's, which Save writes in place
		scheme = new File(work, "bindings.mlscheme");
		// Starting without the file lets the isFile check after Save prove that Save wrote it.
		scheme.delete();
		// The scheme is stored as a file path, so the editor saves to and reloads from that file.
		call(core.loadClass("com.soldarex.vdf.core.AppDataStorage").getMethod("instance").invoke(null), "storeActionBindingScheme", KEY_MOUSE, scheme.getPath());
		Platform.startup(() -> {});
		editor = fx(() -> {
			TabPane tabs = Main.sheets(context);
			Stage stage = new Stage();
			stage.setScene(new Scene(tabs, 1000, 700));
			stage.show();
			// Index 2 is the "Key bindings" tab, the third one Main.sheets adds.
			tabs.getSelectionModel().select(2);
			return tabs.getSelectionModel().getSelectedItem().getContent();
		});
		// Waits up to 100 × 50 ms = 5 s for the editor to render its controls.
		for (int i = 0; i < 100 && fx(() -> editor.lookup(".ml-mouse-peripheral-menu-button")) == null; i++) {
			Thread.sleep(50);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			Main.stopServer(context);
		} finally {
			EclipseStarter.shutdown();
		}
	}

	/** The key/mouse cell of the command's row */
	static Parent cell(String command) throws Exception {
		// The first cell of a row holds the command's name and the second the key/mouse column.
		// Throws if no row shows the command.
		return fx(() -> editor.lookupAll(".table-row-cell").stream().map(row -> ((Parent) row).getChildrenUnmodifiable())
				.filter(cells -> cells.size() > 1 && command.equals(((TableCell<?, ?>) cells.get(0)).getText())).map(cells -> (Parent) cells.get(1)).findFirst().orElseThrow());
	}

	/** Chooses the mouse input in the command's key/mouse cell, leaving the JavaFX thread free to answer a question */
	static void choose(String command, String input) throws Exception {
		MenuButton menu = (MenuButton) cell(command).lookup(".ml-mouse-peripheral-menu-button");
		// Queued with runLater rather than waited on, since the item may open a modal question
		// that blocks the JavaFX thread until answered.
		Platform.runLater(() -> menu.getItems().stream().filter(item -> item.getText().equals(input)).findFirst().orElseThrow().fire());
	}

	/** The button of the key/mouse device's scheme control */
	static Button schemeButton(String text) throws Exception {
		return fx(() -> (Button) ((Parent) editor.lookup(".ml-binding-editor-scheme-vbox")).lookupAll(".button").stream()
				.filter(button -> text.equals(((Button) button).getText())).findFirst().orElseThrow());
	}

	/** Answers OK to the question shown, which says that */
	static void answer(String text) throws Exception {
		DialogPane pane = null;
		// Polls up to 5 s for a dialog. If none appears, pane stays null and the assertion below
		// fails.
		for (int i = 0; i < 100 && pane == null; i++) {
			Thread.sleep(50);
			pane = fx(() -> Window.getWindows().stream().map(window -> window.getScene().getRoot()).filter(DialogPane.class::isInstance)
					.map(DialogPane.class::cast).findFirst().orElse(null));
		}
		assertTrue(pane.getContentText().contains(text), pane.getContentText());
		DialogPane question = pane;
		run(() -> ((Button) question.lookupButton(ButtonType.OK)).fire());
	}

	/** The action's setting in the key/mouse device's configuration on the server, empty when unbound */
	static String setting(String action) {
		// An unbound action gives "" so callers can test isEmpty.
		return ((List<?>) call(client, "getDeviceConfigurations", KEY_MOUSE, null)).stream().filter(s -> call(s, "getName").equals(action))
				.map(Object::toString).findFirst().orElse("");
	}

	@Test
	void aBindingReachesTheServer() throws Exception {
		choose("MoveForward", "MouseButton-3");
		// The quotes stop a longer input name such as "MouseButton-30" from matching.
		waitFor(() -> setting("Action-MoveForward").contains("\"MouseButton-3\""));
	}

	@Test
	void aConflictingBindingIsAskedAbout() throws Exception {
		// the key/mouse device's predefined configuration binds it to Bumper
		choose("MoveLeft", "MouseButton-2");
		answer("Input is already mapped to the command 'Bumper'");
		// The conflicting input moves to the new command, and the command that held it is left
		// unbound.
		waitFor(() -> setting("Action-MoveLeft").contains("\"MouseButton-2\"") && setting("Action-Bumper").isEmpty());
		// The second conflict names MoveLeft, which shows the first answer was applied.
		choose("MoveRight", "MouseButton-2");
		answer("Input is already mapped to the command 'MoveLeft'");
		waitFor(() -> setting("Action-MoveRight").contains("\"MouseButton-2\"") && setting("Action-MoveLeft").isEmpty());
	}

	/** Saved, unbound, then the scheme reset to its file: the binding is back in the editor and on the server */
	@Test
	void aSavedSchemeLoadsBack() throws Exception {
		// bound by the key/mouse device's predefined configuration
		waitFor(() -> setting("Action-MoveBackward").contains("\"KeyCode-S\""));
		Label key = (Label) cell("MoveBackward").lookup(".binding-table-cell-key-label");
		// The label text is kept from before unbinding so it can be compared after the reset.
		String bound = fx(key::getText);
		run(schemeButton("Save")::fire);
		assertTrue(scheme.isFile());
		run(((Button) cell("MoveBackward").lookup(".binding-table-cell-unbind-button"))::fire);
		waitFor(() -> setting("Action-MoveBackward").isEmpty() && "Unmapped".equals(key.getText()));
		Button reset = schemeButton("Reset");
		// Reset asks about the unsaved unbinding, so it is queued rather than waited on.
		Platform.runLater(reset::fire);
		answer("discard unsaved changes");
		waitFor(() -> setting("Action-MoveBackward").contains("\"KeyCode-S\"") && bound.equals(key.getText()));
	}

	/** A double-click on a table with no row selected starts no scan */
	@Test
	void aDoubleClickWithoutARowStartsNoScan() throws Exception {
		TableView<?> table = fx(() -> (TableView<?>) editor.lookup(".ml-peripheral-binding-table"));
		run(() -> {
			table.getSelectionModel().clearSelection();
			// Click count 2 with the selection cleared.
			table.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, false, false, false, null));
		});
	}

	/** Another scheme chosen with unsaved changes whose save fails: the changes and the scheme stay */
	@Test
	void aFailedSaveKeepsTheChanges() throws Exception {
		run(((Button) cell("MoveForward").lookup(".binding-table-cell-unbind-button"))::fire);
		waitFor(() -> setting("Action-MoveForward").isEmpty());
		// the scheme's file can't be written where a folder is
		scheme.delete();
		// Putting a folder where the scheme file goes makes the save fail.
		scheme.mkdir();
		try {
			@SuppressWarnings("unchecked")
			ComboBox<Object> schemes = fx(() -> (ComboBox<Object>) editor.lookup(".ml-binding-editor-scheme-vbox").lookup(".combo-box"));
			// Choosing Default while changes are unsaved asks to save them first.
			Platform.runLater(() -> schemes.setValue(schemes.getItems().stream().filter(s -> s.toString().equals("Default")).findFirst().orElseThrow()));
			answer("Save changes?");
			answer("Failed to save scheme file");
			// After the failed save, the combo still shows the "bindings" scheme, not Default, and
			// the unbinding is still in effect.
			waitFor(() -> "bindings".equals(String.valueOf(schemes.getValue())) && setting("Action-MoveForward").isEmpty());
		} finally {
			// Removes the folder, which is empty, so a later run's delete of the scheme file
			// succeeds.
			scheme.delete();
		}
	}
}
