/*
 * Boots the host once for all tests from the SDK named by the vdf.sdk property, gets the
 * VDSManager and PhysicalDeviceManager singletons by reflection, and starts the VD server before
 * any test; after all tests it stops the server and the framework. Tests describe the attached
 * devices by rewriting a devices file under MLDB_STATE_DIR with attach. They then drive device
 * refresh, listener notification, the ZI server on a device and device-log reads, waiting where
 * results arrive asynchronously. Server and file state are shared across tests, so each test
 * writes its own device list first.
 */
package com.soldarex.vdf.example;

import static com.soldarex.vdf.example.VDSManagerTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** PhysicalDeviceManager's and MLDBAccessor's jobs in the host, on devices written into the mldb stand-in's state file */
class PhysicalDeviceManagerTest {
	/**
	 * Core classes live in this bundle's class loader, so they are loaded by name here and reached
	 * through the reflective call helper.
	 */
	static Bundle core;
	static Object manager;
	static Object devices;

	@BeforeAll
	static void startServer() throws Exception {
		File sdk = new File(System.getProperty("vdf.sdk")).getCanonicalFile();
		core = Host.getBundle(Host.start(new String[0], new File(sdk, "VirtualDevice"), new File(System.getProperty("vdf.work"), "physical-device-test")), "com.soldarex.vdf.core");
		manager = call(core.loadClass("com.soldarex.vdf.core.VDSManager"), "instance");
		devices = call(core.loadClass("com.soldarex.vdf.core.PhysicalDeviceManager"), "instance");
		call(manager, "startVDServer");
	}

	@AfterAll
	static void stopServer() throws Exception {
		try {
			// stopVDServer sits in the try, so the framework is shut down even when stopping
			// throws.
			call(manager, "stopVDServer");
		} finally {
			EclipseStarter.shutdown();
		}
	}

	/** Writes the mldb stand-in's devices: "ID STATE" gives a device with sign id 1A00-0001 and no packages */
	static void attach(String... devices) throws Exception {
		Path file = Path.of(System.getenv("MLDB_STATE_DIR"), "devices");
		Files.createDirectories(file.getParent());
		// Every space becomes a tab and a fixed suffix is added, so "A1 device" becomes the line
		// A1, device, 1A00-0001, -, - separated by tabs. The file is overwritten each time, so
		// attach() with no arguments leaves an empty file and no devices.
		Files.write(file, List.of(devices).stream().map(d -> d.replace(' ', '\t') + "\t1A00-0001\t-\t-").toList());
	}

	static Object device(String id) throws Exception {
		// assertEquals compares these against what the manager reports, so the checks rely on
		// PhysicalDevice.equals for devices built from the id alone.
		return core.loadClass("com.soldarex.vdf.core.model.PhysicalDevice").getConstructor(String.class).newInstance(id);
	}

	/** The sparse devices per application label, once the session has them or not as wanted */
	static Map<?, ?> applications(boolean withML1) throws Exception {
		// The map is fetched once and only re-checked inside the loop, so the wait sees new state
		// only if the session updates this same map object. It polls up to 50 times at 100 ms,
		// about 5 seconds, and returns the map even when the wanted state never came, leaving the
		// caller's assertion to fail.
		Map<?, ?> apps = (Map<?, ?>) call(call(manager, "getSession"), "getSparseDevicesPerApp");
		for (int i = 0; i < 50 && apps.containsKey("ML1") != withML1; i++)
			Thread.sleep(100);
		return apps;
	}

	@Test
	void tellsListenersOfAnAttachedThenDetachedDevice() throws Exception {
		// Each notification arrives as a two-element list of old and new sets. poll waits up to 10
		// seconds and returns null on timeout, which then fails the equality.
		BlockingQueue<List<Object>> changes = new LinkedBlockingQueue<>();
		Class<?> type = core.loadClass("com.soldarex.vdf.core.IPhysicalDeviceListener");
		// deviceListChanged queues its old and new sets; equals serves removeDeviceListener
		Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
				method.getName().equals("equals") ? proxy == args[0] : changes.add(List.of(args[0], args[1])));
		// The file is emptied before the listener is added and refreshed, so the first change
		// heard goes from the empty set to a set holding A1.
		attach();
		call(devices, "addDeviceListener", listener);
		try {
			call(devices, "refreshDeviceList");
			attach("A1 device");
			assertEquals(List.of(Set.of(), Set.of(device("A1"))), changes.poll(10, TimeUnit.SECONDS));
			assertEquals(List.of(device("A1")), call(devices, "detectDevices"));
			attach();
			assertEquals(List.of(Set.of(device("A1")), Set.of()), changes.poll(10, TimeUnit.SECONDS));
		} finally {
			// The listener is removed in finally, so a failed assertion does not leave it on the
			// shared singleton for later tests.
			call(devices, "removeDeviceListener", listener);
		}
	}

	@Test
	void startsAndStopsTheZIServer() throws Exception {
		attach("S1 device");
		call(manager, "switchToVirtualDeviceMode");
		// startZIServer gets the device id, false and two single-name lists. Afterwards ML1_HEAD
		// holds both head channels and HEAD holds none, as the mapping checks below require.
		call(devices, "startZIServer", "S1", false, List.of(VDSManagerTest.ML1_HEAD), List.of(VDSManagerTest.HEAD));
		assertTrue(applications(true).containsKey("ML1"));
		assertTrue((Boolean) call(devices, "isZIServerConnectedToVDS", "S1"));
		call(manager, "refreshChannelMappingData");
		Map<?, ?> mapped = (Map<?, ?>) call(call(manager, "getSession"), "getMappedProducerChannels");
		assertEquals(Set.of("Head Transform", "Head Tracking State"), mapped.get(VDSManagerTest.ML1_HEAD));
		assertNull(mapped.get(VDSManagerTest.HEAD));
		// getDeviceLog is static, so call is given the class itself. The log is read for the
		// package com.soldarex.zi_server and must end with its launched line.
		String log = (String) call(core.loadClass("com.soldarex.vdf.core.MLDBAccessor"), "getDeviceLog", "S1", "com.soldarex.zi_server");
		assertTrue(log.endsWith("com.soldarex.zi_server: launched\n"), log);
		call(devices, "stopZIServer", "S1");
		// applications(false) waits until the ML1 label has left the session before the check.
		assertFalse(applications(false).containsKey("ML1"));
		assertFalse((Boolean) call(devices, "isZIServerConnectedToVDS", "S1"));
	}

	@Test
	void refusesAnOfflineOrUnknownDevice() throws Exception {
		attach("OFF offline");
		for (String id : List.of("OFF", "NONE")) {
			// An offline device and one missing from the file are refused with the same message;
			// only the cause's text tells them apart.
			Exception e = assertThrows(Exception.class, () -> call(devices, "startZIServer", id, false, List.of(), List.of()));
			assertEquals("Device is not accessible.", e.getMessage());
			assertTrue(e.getCause().getMessage().contains(id.equals("OFF") ? "device 'OFF' is offline" : "device 'NONE' not found"));
		}
	}
}
