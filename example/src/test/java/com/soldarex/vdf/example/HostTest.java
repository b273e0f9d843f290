/*
 * Boots the host once for the class, with the SDK's VirtualDevice folder as install area and a
 * host-test folder under vdf.work. Through reflection, the tests then ask the core's manager
 * singleton for the paths, environment and package choices it derives from that layout.
 */
package com.soldarex.vdf.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** The core started in the host the way the example starts it finds the stand-in SDK's layout */
class HostTest {

	static File sdk;
	static Bundle core;
	static Object manager;

	@BeforeAll
	static void boot() throws Exception {
		sdk = new File(System.getProperty("vdf.sdk")).getCanonicalFile();
		core = Host.getBundle(Host.start(new String[0], new File(sdk, "VirtualDevice"), new File(System.getProperty("vdf.work"), "host-test")), "com.soldarex.vdf.core");
		// Started with no arguments, the core must not report an internal device, and this is
		// checked before any test runs.
		assertFalse(core.loadClass("com.soldarex.vdf.core.Activator").getField("isInternalDevice").getBoolean(null));
		manager = core.loadClass("com.soldarex.vdf.core.VDSManager").getMethod("instance").invoke(null);
	}

	@AfterAll
	static void shutdown() throws Exception {
		EclipseStarter.shutdown();
	}

	/**
	 * Looks the method up by exact parameter types, all String. So only getters with no parameters
	 * or methods taking only strings can be reached.
	 */
	static Object call(String method, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		return manager.getClass().getMethod(method, types).invoke(manager, args);
	}

	@Test
	void findsLayoutAndEnvironment() throws Exception {
		assertEquals(Bundle.ACTIVE, core.getState());
		String bin = new File(sdk, "VirtualDevice/bin").getPath();
		assertEquals(bin, call("getVdExePath"));
		assertEquals(new File(sdk, "VirtualDevice/data").getPath(), call("getVdDataPath").toString());
		assertEquals(new File(sdk, "VirtualDevice/device").getPath(), call("getVdPackagePath").toString());
		Map<?, ?> env = (Map<?, ?>) call("getVdExeEnv");
		// PATH must begin with tools/mldb and then bin, each followed by the path separator.
		// LD_LIBRARY_PATH must begin with bin.
		assertTrue(env.get("PATH").toString().startsWith(new File(sdk, "tools/mldb") + File.pathSeparator + bin + File.pathSeparator));
		assertTrue(env.get("LD_LIBRARY_PATH").toString().startsWith(bin + File.pathSeparator));
		// An ML_VDS_DATA already in this environment must pass through unchanged. Without one, the
		// SDK's data folder is expected.
		assertEquals(System.getenv().getOrDefault("ML_VDS_DATA", new File(sdk, "VirtualDevice/data").getPath()), env.get("ML_VDS_DATA"));
	}

	@Test
	void choosesZIServerPackageBySignId() throws Exception {
		// " 2b22-0001", with a leading space and lower-case letters, still selects the plain
		// package, while "1A00-0001" selects the devrel one.
		assertEquals(new File(sdk, "VirtualDevice/device/com.soldarex.zi_server.mpk").getPath(), call("getZIServerMPK", " 2b22-0001"));
		assertEquals(new File(sdk, "VirtualDevice/device/com.soldarex.zi_server.devrel.mpk").getPath(), call("getZIServerMPK", "1A00-0001"));
	}
}
