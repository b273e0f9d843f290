/*
 * Runs the server's main class in a separate JVM and waits for its first output line. It then
 * boots the host in a temporary work folder and connects the core's client before any test runs.
 * The core's classes live in the bundle's class loader, so every call on them goes through the
 * reflective call helper. The storage test drops the storage singleton so that a new instance has
 * to read back what the first one saved.
 */
package com.soldarex.vdf.example;

import static com.soldarex.vdf.example.VDSManagerTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

/**
 * The predefined key-binding schemes and the app's stored data (preferences and device
 * configurations in the workspace), in the host, against the stand-in server in its own process.
 */
class AppDataTest {
	/**
	 * The sparse device whose scheme and bindings the storage test saves and reads back.
	 */
	static final String PAD = "PeripheralGamepadSparseDevice";

	/**
	 * The field is static, so JUnit makes one folder for the whole class. It serves as the host's
	 * work area, and the workspace preferences are written below it.
	 */
	@TempDir
	static Path work;
	static Process server;
	static Bundle core;
	static Object client;
	static String manifests;

	@BeforeAll
	static void boot() throws Exception {
		File sdk = new File(System.getProperty("vdf.sdk")).getCanonicalFile();
		Path vds = sdk.toPath().resolveSibling("vds").resolve("target");
		// The class path is the compiled classes followed by the trimmed contents of
		// classpath.txt. Standard error goes to this process, and standard output is read next.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", vds.resolve("classes") + File.pathSeparator + Files.readString(vds.resolve("classpath.txt")).trim(), "com.soldarex.vdf.stubs.vds.VDServer")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// readLine blocks until the server prints, so the host starts only after that line. If the
		// process ends first, readLine returns null and startsWith throws NullPointerException.
		assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("VDS stand-in at"));
		core = Host.getBundle(Host.start(new String[0], new File(sdk, "VirtualDevice"), work.toFile()), "com.soldarex.vdf.core");
		Object manager = call(core.loadClass("com.soldarex.vdf.core.VDSManager"), "instance");
		client = call(manager, "getVDSClient");
		// The client connects with a five-second timeout before the sparse devices are refreshed.
		call(client, "reconnect", call(core.loadClass("com.soldarex.vdf.core.comms.Timeout"), "seconds", 5));
		call(manager, "refreshSparseDevices");
		manifests = new File(sdk, "VirtualDevice/data/PeripheralConfigurations").getPath();
	}

	@AfterAll
	static void shutdown() throws Exception {
		// The framework is shut down before the server is destroyed, and waitFor blocks until the
		// process has ended.
		EclipseStarter.shutdown();
		server.destroy();
		server.waitFor();
	}

	@Test
	void theDefaultSchemeOfAPeripheralIsItsPredefinedConfiguration() throws Exception {
		Class<?> scheme = core.loadClass("com.soldarex.vdf.core.model.ActionBindingsScheme");
		Object padDefault = call(scheme, "createEmptyDefault", "Peripheral - Gamepad");
		assertEquals(new File(manifests, "Gamepad.json").getPath(), scheme.getField("filePath").get(padDefault));
		// The Gamepad has two predefined schemes and key/mouse only Default. The comparison is on
		// sets of toString values, so order does not matter.
		assertEquals(Set.of("Default", "Peripheral - Joystick"), names(call(scheme, "getPredefinedSchemes", "Peripheral - Gamepad")));
		assertEquals(Set.of("Default"), names(call(scheme, "getPredefinedSchemes", "Peripheral - Key/Mouse")));
	}

	@Test
	void labelsSchemesAndASavedConfigurationSurviveANewAppDataStorage() throws Exception {
		Class<?> type = core.loadClass("com.soldarex.vdf.core.AppDataStorage");
		Object storage = call(type, "instance");
		call(storage, "storeDeviceCustomLabel", "dev1", "My device");
		call(storage, "storeActionBindingScheme", PAD, "Peripheral - Joystick");
		List<?> bindings = (List<?>) call(client, "loadDeviceConfigurationFile", PAD, new File(manifests, "Gamepad.json").getPath());
		call(client, "setDeviceConfigurations", PAD, bindings, null);
		call(storage, "setDeviceConfigurationChanged", PAD, true);
		call(storage, "saveConfigurationForDevices");

		// Clearing the private static instance field makes instance() build a new storage, which
		// the assertions below expect to carry the label, scheme and configuration stored above.
		Field instance = type.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Object fresh = call(type, "instance");
		assertNotSame(storage, fresh);
		assertEquals("My device", call(fresh, "getDeviceCustomLabel", "dev1"));
		assertEquals("Peripheral - Joystick", call(fresh, "getActionBindingScheme", PAD));
		// The label is also checked in the core's raw preference file under the workspace that the
		// host puts in the work folder.
		assertTrue(Files.readString(work.resolve("workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings/com.soldarex.vdf.core.prefs")).contains("My device"));
		List<?> saved = (List<?>) call(fresh, "loadDeviceConfiguration", PAD);
		// The reloaded configuration must hold every binding read from Gamepad.json and equal what
		// the server reports for the device.
		assertTrue(saved.containsAll(bindings));
		assertEquals(call(client, "getDeviceConfigurations", PAD, null), saved);
		// A device with no saved configuration gives null, not an empty list.
		assertNull(call(fresh, "loadDeviceConfiguration", "PeripheralKeyMouseSparseDevice"));
	}

	static Set<String> names(Object schemes) {
		return ((List<?>) schemes).stream().map(Object::toString).collect(Collectors.toSet());
	}
}
