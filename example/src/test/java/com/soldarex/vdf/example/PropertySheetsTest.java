/*
 * Boots the host, starts the server through Main.startServer and opens a JavaFX stage showing
 * Main.sheets, a TabPane with device sheets in its first tab and control-panel sheets in its
 * second. Every scene access is posted to the FX thread with fx or run and waited on for at most
 * 10 seconds. The test thread polls the server's property values through the VDS client with
 * waitFor. Editors are found by node id, a dot-joined path of property ids, inside the chosen
 * sheet's ScrollPane. They are driven by setting slider values, firing built mouse events and
 * calling context-menu handlers directly. The stage stays open across tests, so all tests share
 * its state.
 */
package com.soldarex.vdf.example;

import static com.soldarex.vdf.example.Main.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

/**
 * The window of the example in the host, against the stand-in server the core starts: what the
 * sheets render, edits reaching the server, reset to default, a read-only rule, a validator.
 */
class PropertySheetsTest {
	static final String HEAD = "MockML1HeadposeSparseDevice";
	static final String EYE = "MockML1EyeTrackingSparseDevice";
	static BundleContext context;
	static Object client;
	static TabPane tabs;

	@BeforeAll
	static void start() throws Exception {
		File sdk = new File(System.getProperty("vdf.sdk")).getCanonicalFile();
		context = Host.start(new String[0], new File(sdk, "VirtualDevice"), new File(System.getProperty("vdf.work"), "sheets-test"));
		Main.startServer(context);
		// The client is taken from the VDSManager singleton so serverValue can read what the
		// server holds, apart from the UI.
		client = call(Host.getBundle(context, "com.soldarex.vdf.core").loadClass("com.soldarex.vdf.core.VDSManager").getMethod("instance").invoke(null), "getVDSClient");
		// The JavaFX toolkit must be running before fx can post the stage creation;
		// Platform.startup throws IllegalStateException if it already runs in this JVM.
		Platform.startup(() -> {});
		tabs = fx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(Main.sheets(context), 900, 700));
			stage.show();
			// editor relies on this root being a TabPane whose tabs each hold a TabPane of sheets.
			return (TabPane) stage.getScene().getRoot();
		});
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			Main.stopServer(context);
		} finally {
			EclipseStarter.shutdown();
		}
	}

	/**
	 * Runs the job on the FX thread and blocks the caller until it ends. A job that throws
	 * surfaces as ExecutionException, and one running over 10 seconds as TimeoutException. It must
	 * not be called from the FX thread itself, because the queued task could not run until the
	 * wait timed out.
	 */
	static <T> T fx(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<>(job);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds, then asserts once more, so a condition that
	 * never held fails the test.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The node of the property with the id path (dot-joined) in the sheet of that label of a device (or a control panel), shown */
	static Node editor(boolean device, String sheet, String idPath) throws Exception {
		return fx(() -> {
			// Index 0 holds device sheets and index 1 control-panel sheets. Both tabs are selected
			// so the editor returned is the one on screen, and null is returned when no tab has
			// the label.
			Tab group = tabs.getTabs().get(device ? 0 : 1);
			TabPane sheets = (TabPane) group.getContent();
			for (Tab tab : sheets.getTabs()) {
				if (tab.getText().equals(sheet)) {
					tabs.getSelectionModel().select(group);
					sheets.getSelectionModel().select(tab);
					return find(((ScrollPane) tab.getContent()).getContent(), idPath);
				}
			}
			return null;
		});
	}

	static Node find(Node node, String id) {
		// This is a depth-first search: the node itself first, then each child in order, returning
		// the first match. Nodes that are not a Parent have no children to search.
		if (id.equals(node.getId())) {
			return node;
		}
		List<Node> children = node instanceof Parent p ? p.getChildrenUnmodifiable() : List.of();
		return children.stream().map(child -> find(child, id)).filter(found -> found != null).findFirst().orElse(null);
	}

	/** The value of the device's property on the server */
	static Object serverValue(String device, String property) {
		// Fetches the device's whole property list from the server on each call. It returns null
		// when no property has the name, which the Float.equals checks in waitFor treat as not
		// yet.
		for (Object p : (List<?>) call(client, "getSparseDeviceProperties", device)) {
			if (call(p, "getName").equals(property)) {
				return call(p, "getValue");
			}
		}
		return null;
	}

	static boolean has(Node node, String pseudoClass) {
		// Marks such as modified and error are pseudo-class states, read here straight from the
		// node.
		return node.getPseudoClassStates().contains(PseudoClass.getPseudoClass(pseudoClass));
	}

	static void run(Runnable job) throws Exception {
		fx(() -> {
			job.run();
			return null;
		});
	}

	/** Presses the mouse on the node and drags it dx pixels to the right */
	static void drag(Node node, double dx) throws Exception {
		run(() -> {
			// Each call presses at x=0 and drags to x=dx with no release, so every drag starts
			// again from the origin.
			for (MouseEvent event : List.of(mouse(MouseEvent.MOUSE_PRESSED, 0), mouse(MouseEvent.MOUSE_DRAGGED, dx))) {
				node.fireEvent(event);
			}
		});
	}

	static MouseEvent mouse(EventType<MouseEvent> type, double x) {
		// The arguments are x and y, screen x and y, the primary button, one click, no modifier
		// keys, primary button down, no middle or secondary button, not synthesized, no popup
		// trigger, not still since press, and no pick result.
		return new MouseEvent(type, x, 0, x, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null);
	}

	@Test
	void showsTheBestScoringRenderer() throws Exception {
		// headpose confidence 100 beats any float 10; a vec3 member 50 beats nested float 15
		assertTrue(editor(true, "Head Pose", "confidence").getStyleClass().contains("ml-compact-float-slider"));
		// Member ids are dot-joined, so orientation.y is the y member inside orientation.
		assertTrue(editor(true, "Head Pose", "orientation.y").getStyleClass().contains("ml-compact-float-label-slider"));
		assertTrue(editor(true, "Recorder", "recording").getStyleClass().contains("recording"));
	}

	@Test
	void anEditReachesTheServer() throws Exception {
		// The editor is a container; lookup returns its first descendant with style class slider.
		Slider slider = (Slider) editor(true, "Eye Tracking", "fixation_confidence").lookup(".slider");
		run(() -> slider.setValue(0.5));
		// The server's value is a Float, so it is compared with 0.5f rather than a double.
		waitFor(() -> Float.valueOf(0.5f).equals(serverValue(EYE, "fixation_confidence")));
	}

	/** The reset goes to the server, whose change shows in the sheet */
	@Test
	void resetToDefault() throws Exception {
		Node confidence = editor(true, "Head Pose", "confidence");
		Slider slider = (Slider) confidence.lookup(".slider");
		run(() -> slider.setValue(0.25));
		// The menu is opened only once the server holds 0.25 and the editor shows modified, so the
		// reset acts on a value that really changed.
		waitFor(() -> Float.valueOf(0.25f).equals(serverValue(HEAD, "confidence")) && has(confidence, "modified"));
		MenuItem reset = contextMenuItem(confidence);
		assertEquals("Reset to default", reset.getText());
		run(reset::fire);
		// The server's default confidence is 1; the server value, the slider and the cleared mark
		// must all agree before the wait ends.
		waitFor(() -> Float.valueOf(1f).equals(serverValue(HEAD, "confidence")) && slider.getValue() == 1 && !has(confidence, "modified"));
	}

	/** A control-panel value the user changed is marked, and its reset puts the panel's default back */
	@Test
	void aChangedPanelValueIsResetToThePanelsDefault() throws Exception {
		Node confidence = editor(false, "Head Pose", "confidence");
		Slider slider = (Slider) confidence.lookup(".slider");
		// The value shown before any edit is the panel's default that the reset must bring back.
		double initial = slider.getValue();
		assertFalse(has(confidence, "modified"));
		run(() -> slider.setValue(0.25));
		waitFor(() -> has(confidence, "modified"));
		MenuItem reset = contextMenuItem(confidence);
		// A control panel's item reads "Clear user override", where a device sheet's reads "Reset
		// to default".
		assertEquals("Clear user override", reset.getText());
		run(reset::fire);
		waitFor(() -> slider.getValue() == initial && !has(confidence, "modified"));
	}

	/** The first item of the context menu that the node shows */
	static MenuItem contextMenuItem(Node node) throws Exception {
		// The handler is called directly with a request event at 0,0; it must show a ContextMenu
		// owned by this node.
		run(() -> node.getOnContextMenuRequested().handle(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null)));
		// The menu is found among open windows by its owner node; orElseThrow fails the test when
		// the handler opened none.
		return fx(() -> ((ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu menu && menu.getOwnerNode() == node).findFirst().orElseThrow()).getItems().get(0));
	}

	@Test
	void controllerPropertiesAreReadOnlyWhileDisconnected() throws Exception {
		Node trigger = editor(false, "Input Controller", "left_controller.trigger_normalized");
		CheckBox connected = (CheckBox) editor(false, "Input Controller", "left_controller.connected");
		assertTrue(trigger.isDisabled());
		// run waits for the change on the FX thread, so the disabled state is read after the
		// checkbox has changed.
		run(() -> connected.setSelected(true));
		assertFalse(trigger.isDisabled());
	}

	/** A hand center member is kept within [-1, 1] */
	@Test
	void aValueOutOfTheValidatorsRangeIsRefused() throws Exception {
		Label x = (Label) editor(false, "Hands", "left_hand.hand_center_normalized.x");
		// Each drag starts at x=0, and 50 px gives 0.500, so 150 px asks for 1.500, beyond the
		// upper bound of 1. After that drag the label reads 0.000 and carries the error mark.
		drag(x, 150);
		assertEquals("0.000", x.getText());
		assertTrue(has(x, "error"));
		drag(x, 50);
		assertEquals("0.500", x.getText());
		assertFalse(has(x, "error"));
	}
}
