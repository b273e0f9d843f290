/*
 * Boots the host once, takes the VDSManager singleton and its session, and starts the VD server
 * before any test. After all tests it stops the server, checks the session reports NOT_RUNNING and
 * shuts the framework down. Tests call the manager, session and VDS client by name through call.
 * They read results from session maps such as SparseDevicesPerApp and MappedProducerChannels,
 * which the manager's refresh methods fill. Each test that stops or restarts the server leaves it
 * running, so tests in any order find a started server. call and the device-name constants also
 * serve the other test classes.
 */
package com.soldarex.vdf.example;

import static com.soldarex.vdf.example.PropertySheetsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** VDSManager's jobs in the host, against the stand-in server that the VDCLI stand-in starts as a process of its own */
class VDSManagerTest {
	static final String PERIPHERAL = "PeripheralKeyMouseSparseDevice";
	static final String HEAD = "MockML1HeadposeSparseDevice";
	static final String ML1_HEAD = "ML1HeadposeSparseDevice";
	static final String PAD = "PeripheralGamepadSparseDevice";
	static Bundle core;
	static Object manager;
	/**
	 * The same session object is read after restarts, so tests expect the manager to update it
	 * rather than replace it.
	 */
	static Object session;

	@BeforeAll
	static void startServer() throws Exception {
		File sdk = new File(System.getProperty("vdf.sdk")).getCanonicalFile();
		core = Host.getBundle(Host.start(new String[0], new File(sdk, "VirtualDevice"), new File(System.getProperty("vdf.work"), "vds-manager-test")), "com.soldarex.vdf.core");
		manager = call(core.loadClass("com.soldarex.vdf.core.VDSManager"), "instance");
		session = call(manager, "getSession");
		call(manager, "startVDServer");
	}

	@AfterAll
	static void stopServer() throws Exception {
		try {
			call(manager, "stopVDServer");
			// refreshVDServerStatus brings the session's state up to date before it is read.
			call(manager, "refreshVDServerStatus");
			assertEquals("NOT_RUNNING", state());
		} finally {
			EclipseStarter.shutdown();
		}
	}

	/** Calls the named public method with as many arguments, unwrapping what it throws */
	static Object call(Object target, String name, Object... args) throws Exception {
		// A Class target means a static method: that class's public methods are searched and
		// invoked with a null receiver; otherwise the object's runtime class is searched.
		Class<?> type = target instanceof Class<?> c ? c : target.getClass();
		for (Method method : type.getMethods()) {
			// Methods match by name and argument count only, so with two public overloads of the
			// same arity the first one getMethods yields is taken, in no specified order.
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					return method.invoke(target instanceof Class<?> ? null : target, args);
				} catch (InvocationTargetException e) {
					// The method's own exception is rethrown, so callers and assertThrows see
					// MLException and its message instead of the reflective wrapper.
					throw (Exception) e.getCause();
				}
			}
		}
		// This is also thrown when the name exists but no overload has that many parameters.
		throw new NoSuchMethodException(name);
	}

	static String state() throws Exception {
		// vdServerStateProperty returns a property; get reads its value, whose toString gives
		// names like RUNNING.
		return call(call(session, "vdServerStateProperty"), "get").toString();
	}

	/** A map of the session, e.g. "MappedProducerChannels" */
	static Map<?, ?> session(String name) throws Exception {
		// The name is prefixed with get, so "MappedProducerChannels" calls
		// getMappedProducerChannels.
		return (Map<?, ?>) call(session, "get" + name);
	}

	/** The message of the MLException the call throws */
	static String failure(String name, Object... args) {
		Exception e = assertThrows(Exception.class, () -> call(manager, name, args));
		// The class is compared by name because it lives in the bundle's loader; a subclass of
		// MLException would fail this check.
		assertEquals("com.soldarex.vdf.core.MLException", e.getClass().getName());
		return e.getMessage();
	}

	static Object field(Object object, String name) throws Exception {
		// Only public fields are reachable, looked up on the object's runtime class.
		return object.getClass().getField(name).get(object);
	}

	@Test
	void runsTheServerListsItsDevicesAndRestartsIt() throws Exception {
		call(manager, "refreshVDServerStatus");
		assertEquals("RUNNING", state());
		call(manager, "refreshSparseDevices");
		// After a start, the session groups the server's sparse devices under these three
		// application labels.
		assertEquals(Set.of("MockML1", "Recorder", "Peripheral"), session("SparseDevicesPerApp").keySet());
		call(manager, "restartVDServer");
		assertEquals("RUNNING", state());
		// Nothing waits here: restartVDServer must return with the server running and the client
		// connected.
		assertTrue((Boolean) call(call(manager, "getVDSClient"), "isConnected"));
	}

	/** A configuration changed and saved as the server stops comes back on its device when the server starts again */
	@Test
	void aSavedConfigurationComesBackAfterARestart() throws Exception {
		Object client = call(manager, "getVDSClient");
		call(manager, "refreshSparseDevices");
		// The JSON becomes the client's setting objects for HEAD, and the later containsAll relies
		// on their equals.
		List<?> changed = (List<?>) call(client, "deserializeDeviceConfiguration", HEAD, "{\"device_name\": \"" + HEAD + "\", \"device_label\": \"Head Pose\", \"settings\": [{\"name\": \"confidence\", \"type\": \"FLOATING\", \"value\": 0.25}]}");
		call(client, "setDeviceConfigurations", HEAD, changed, null);
		// The change is flagged in AppDataStorage before the stop, in the same order
		// startWithAChangedBinding follows.
		call(call(core.loadClass("com.soldarex.vdf.core.AppDataStorage"), "instance"), "setDeviceConfigurationChanged", HEAD, true);
		call(manager, "stopVDServer");
		call(manager, "startVDServer");
		call(manager, "refreshSparseDevices");
		// Main.call is used because a BooleanSupplier cannot throw the checked exception that call
		// declares, as names also shows.
		waitFor(() -> ((List<?>) Main.call(client, "getDeviceConfigurations", HEAD, null)).containsAll(changed));
	}

	/**
	 * Binds the gamepad's Trigger to Button-3, flags the change, stops the server (which saves it)
	 * and starts it again, listing its devices if refresh is set, until the binding is back (the
	 * gamepad initializes last); the settings it changed
	 */
	static List<?> startWithAChangedBinding(Object client, boolean refresh) throws Exception {
		call(manager, "refreshSparseDevices");
		List<?> changed = (List<?>) call(client, "deserializeDeviceConfiguration", PAD, "{\"device_name\": \"" + PAD + "\", \"device_label\": \"Peripheral - Gamepad\", "
				+ "\"settings\": [{\"name\": \"Action-Trigger\", \"type\": \"NAMED_MAP_LIST\", \"value\": [{\"Input\": {\"type\": \"STR\", \"value\": \"Button-3\"}}]}]}");
		call(client, "setDeviceConfigurations", PAD, changed, null);
		call(call(core.loadClass("com.soldarex.vdf.core.AppDataStorage"), "instance"), "setDeviceConfigurationChanged", PAD, true);
		call(manager, "stopVDServer");
		call(manager, "startVDServer");
		if (refresh) {
			call(manager, "refreshSparseDevices");
		}
		waitFor(() -> gamepadHolds(client, changed));
		return changed;
	}

	/** Whether the gamepad's configuration holds the settings; false while it can't be read */
	static boolean gamepadHolds(Object client, List<?> settings) {
		try {
			return ((List<?>) call(client, "getDeviceConfigurations", PAD, null)).containsAll(settings);
		} catch (Exception e) {
			return false;
		}
	}

	/** The names of the devices, in their order */
	static List<?> names(Object devices) {
		// Names are kept in list order, so a duplicate or a different order makes the equality
		// fail.
		return ((List<?>) devices).stream().map(device -> Main.call(Main.call(device, "getDescriptor"), "getName")).toList();
	}

	/** A start lists each device once, though the client hears them registered while refreshSparseDevices lists them */
	@Test
	void aStartListsEachDeviceOnceAndRestoresASavedBinding() throws Exception {
		Object client = call(manager, "getVDSClient");
		startWithAChangedBinding(client, true);
		// The client's list and the session's list must agree name by name, in order.
		assertEquals(names(call(client, "getSparseDevices")), names(call(session, "getSparseDevices")));
	}

	/** A restart lists the new server's devices, as the client hears them registered, and restores a saved gamepad binding */
	@Test
	void aRestartListsTheDevicesAgainAndRestoresASavedBinding() throws Exception {
		Object client = call(manager, "getVDSClient");
		// the restart comes once the start's events are handled
		List<?> changed = startWithAChangedBinding(client, false);
		// The restart starts only after the saved binding is back from the start above.
		call(manager, "restartVDServer");
		waitFor(() -> gamepadHolds(client, changed));
		assertEquals(names(call(client, "getSparseDevices")), names(call(session, "getSparseDevices")));
	}

	@Test
	void listingTheDevicesOfAStoppedServerFails() throws Exception {
		call(manager, "stopVDServer");
		try {
			// assertTimeoutPreemptively runs the call on another thread and aborts after 20
			// seconds, so a call that hangs against the stopped server fails instead of blocking
			// the run.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertEquals("failed to fetch list of sparse devices", failure("refreshSparseDevices")));
		} finally {
			// The server is restarted in finally so later tests find it running.
			call(manager, "startVDServer");
		}
	}

	@Test
	void mapsChannelsAndKeepsTheSessionCache() throws Exception {
		call(manager, "refreshPotentialChannels", PERIPHERAL);
		// refreshPotentialChannels fills the session with the channels the peripheral device can
		// produce.
		assertEquals(Set.of("Head Transform", "Input Controller"), session("PotentialProducerChannels").get(PERIPHERAL));
		Map<Object, Object> types = new HashMap<>();
		for (Object channel : (List<?>) call(manager, "getAllRegisteredChannels")) {
			// channelName and channelType are public fields of the descriptor, read through field.
			types.put(field(call(channel, "getDescriptor"), "channelName"), field(call(channel, "getDescriptor"), "channelType"));
		}
		assertEquals("ml.ch.TransformChannelDataEvent", types.get("Head Transform"));

		call(manager, "switchToVirtualDeviceMode");
		call(manager, "refreshChannelMappingData");
		// In virtual device mode HEAD holds both head channels. Mapping Head Transform to the
		// peripheral moves it away, leaving HEAD with only Head Tracking State.
		assertEquals(Set.of("Head Transform", "Head Tracking State"), session("MappedProducerChannels").get(HEAD));
		call(manager, "mapChannels", PERIPHERAL, new String[] { "Head Transform" });
		assertEquals(Set.of("Head Transform"), session("MappedProducerChannels").get(PERIPHERAL));
		assertEquals(Set.of("Head Tracking State"), session("MappedProducerChannels").get(HEAD));
		call(manager, "unmapChannels", PERIPHERAL, new String[] { "Head Transform" });
		// After the unmap the session has no entry for the peripheral at all, rather than an empty
		// set.
		assertNull(session("MappedProducerChannels").get(PERIPHERAL));

		call(manager, "switchToZeroIterationMode");
		call(manager, "refreshChannelMappingData");
		// In zero iteration mode HEAD has no mapping entry.
		assertNull(session("MappedProducerChannels").get(HEAD));
	}

	@Test
	void launchesAndKillsADeviceApplication() throws Exception {
		assertTrue(((List<?>) call(manager, "getAvailableDeviceApplication")).contains("ML1SparseDevice"));
		// The label Glasses names the running instance; ActiveDeviceApplications maps each label
		// to its application.
		call(manager, "launchDeviceApplication", "ML1SparseDevice", "Glasses", List.of(ML1_HEAD));
		call(manager, "refreshActiveDeviceApplications");
		assertEquals("ML1SparseDevice", session("ActiveDeviceApplications").get("Glasses"));
		call(manager, "refreshChannelMappingData");
		assertEquals(Set.of("Head Transform", "Head Tracking State"), session("MappedProducerChannels").get(ML1_HEAD));
		// A second launch with a null label and null device list fails because ML1_HEAD already
		// runs in Glasses.
		assertTrue(failure("launchDeviceApplication", "ML1SparseDevice", null, null).contains(ML1_HEAD + " runs in Glasses already"));
		AtomicBoolean graphicsMappingChanged = new AtomicBoolean();
		// compareAndSet(false, is) keeps the flag at true once any change to true is heard, so a
		// later change back to false cannot clear it.
		ChangeListener<Boolean> listener = (property, was, is) -> graphicsMappingChanged.compareAndSet(false, is);
		BooleanProperty graphics = (BooleanProperty) call(session, "graphicsMappingChangedProperty");
		graphics.addListener(listener);
		call(manager, "mapChannels", "ML1GraphicsViewSparseDevice", new String[] { "Graphics Contract" });
		waitFor(graphicsMappingChanged::get);
		graphics.removeListener(listener);

		call(manager, "killDeviceApplication", "Glasses");
		call(manager, "refreshActiveDeviceApplications");
		assertFalse(session("ActiveDeviceApplications").containsKey("Glasses"));
		call(manager, "refreshChannelMappingData");
		assertNull(session("MappedProducerChannels").get(ML1_HEAD));
		// A second kill fails because Glasses no longer runs.
		assertTrue(failure("killDeviceApplication", "Glasses").contains("failed to kill application \"Glasses\""));
	}

	@Test
	void findsTheServersLogFile() throws Exception {
		File log = (File) call(manager, "getNewestVDSLogFile");
		// The log is expected in mlvds under the directory named by the XDG_CONFIG_HOME
		// environment variable, so the test needs that variable set.
		assertEquals(new File(System.getenv("XDG_CONFIG_HOME"), "mlvds"), log.getParentFile());
		assertTrue(Files.readString(log.toPath()).contains("VDS stand-in at tcp://localhost:17955"));
		Object info = call(manager, "getVDSLogInfo");
		// getVDSLogInfo pairs the directory (value1) and the file name (value2) of the same newest
		// log.
		assertEquals(log.getParent(), field(info, "value1"));
		assertEquals(log.getName(), field(info, "value2"));
	}

	@Test
	void setsAndResetsAbsoluteChannelData() throws Exception {
		Object client = call(manager, "getVDSClient");
		// The nested class is loaded by its binary name, with $ before the inner name.
		Object transform = call(core.loadClass("ml.ch.Channels$TransformChannelDataEvent"), "getDefaultInstance");
		// The same transform data is accepted for Head Transform but refused for Eye Fixation.
		assertEquals(true, call(client, "setAbsoluteChannelData", "Head Transform", transform, null));
		assertEquals(false, call(client, "setAbsoluteChannelData", "Eye Fixation", transform, null));
		// the data asked for arrives on a data listener
		Object listener = call(client, "newServerDataEventListener", "absolute-data-test");
		boolean arrived = false;
		// Each round asks again and collects what the listener receives within 200 ms. The loop
		// ends at the first Head Transform message or after 25 rounds, about 5 seconds.
		for (int i = 0; i < 25 && !arrived; i++) {
			call(client, "getAbsoluteChannelData", "Head Transform", null);
			for (Object message : (List<?>) call(listener, "receiveAllNext", call(core.loadClass("com.soldarex.vdf.core.comms.Timeout"), "milliseconds", 200))) {
				arrived |= "Head Transform".equals(call(message, "getChannelName"));
			}
		}
		assertTrue(arrived);
		// The cast makes null a single argument; without it the null would be taken as the varargs
		// array and args.length would throw NullPointerException.
		call(client, "resendLatestProducerChannelData", (Object) null);
		// Resetting answers true for a known channel and false for an unknown name.
		assertEquals(true, call(client, "resetAbsoluteChannelData", "Head Transform", null));
		assertEquals(false, call(client, "resetAbsoluteChannelData", "No Channel", null));
	}

	@Test
	void reportsVDCLIFailuresWithTheirMessage() {
		// Each MLException message carries the VDCLI's own failure text, so only a part of it is
		// checked with contains.
		assertTrue(failure("refreshPotentialChannels", "NoSuchSparseDevice").contains("no sparse device NoSuchSparseDevice"));
		assertTrue(failure("mapChannels", PERIPHERAL, new String[] { "Graphics Contract" })
				.contains(PERIPHERAL + " has no channel Graphics Contract"));
		assertTrue(failure("launchDeviceApplication", "NoSuchApplication", null, null).contains("no device application NoSuchApplication"));
	}
}
