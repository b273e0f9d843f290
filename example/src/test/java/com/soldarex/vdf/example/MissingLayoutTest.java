/*
 * Starts the OSGi host with the -devrel argument over a temporary install directory that holds
 * only a data folder, with .metadata and tools/mldb beside it. Through reflection it checks that
 * the core bundle's Activator field isInternalDevice reads true, and that VDSManager.getVdExePath
 * fails with an MLException naming that install directory. The framework is shut down in a finally
 * block, so a failed assertion still stops it.
 */
package com.soldarex.vdf.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

/** An SDK without a VDCLI layout, started with -devrel: the flag is set and the layout is refused */
class MissingLayoutTest {

	@Test
	void layoutWithoutVDCLIIsRefused(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve(".metadata"));
		Files.createDirectories(dir.resolve("tools/mldb"));
		// createDirectories returns the path VirtualDevice/data, and getParent turns it into
		// VirtualDevice, which is both the install directory given to the host and the directory
		// expected in the message below.
		File install = Files.createDirectories(dir.resolve("VirtualDevice/data")).getParent().toFile();
		try {
			Bundle core = Host.getBundle(Host.start(new String[] { "-devrel" }, install, dir.resolve("work").toFile()), "com.soldarex.vdf.core");
			assertTrue(core.loadClass("com.soldarex.vdf.core.Activator").getField("isInternalDevice").getBoolean(null));
			Object manager = core.loadClass("com.soldarex.vdf.core.VDSManager").getMethod("instance").invoke(null);
			// A reflective invoke wraps whatever the method throws in InvocationTargetException,
			// so the MLException is read from getCause.
			InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> manager.getClass().getMethod("getVdExePath").invoke(manager));
			assertEquals("com.soldarex.vdf.core.MLException", e.getCause().getClass().getName());
			assertTrue(e.getCause().getMessage().startsWith("Failed to locate ML Remote layout."));
			// The expected text uses the canonical form of the install path, so the check holds
			// only if the core reports that form.
			assertTrue(e.getCause().getMessage().contains(" layout in " + install.getCanonicalPath() + " is correct"));
		} finally {
			EclipseStarter.shutdown();
		}
	}
}
