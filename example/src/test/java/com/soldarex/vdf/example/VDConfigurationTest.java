/*
 * Builds a configuration in memory with the core bundle's generated ObjectFactory: two devices,
 * each with a Headpose feature and one sparse device holding four typed settings and a mapped
 * channel. VDConfigurationManager writes it, reads it back and writes what it read again. The
 * first file must hold the expected Property element, both files must have the same text, and the
 * read copy must keep both devices with the second marked physical. The host starts once over a
 * JUnit temporary directory that also receives both files.
 */
package com.soldarex.vdf.example;

import static com.soldarex.vdf.example.VDSManagerTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

/** A .vdcfg configuration written and read back by the core bundle in the host */
class VDConfigurationTest {
	@TempDir
	static Path work;
	static Bundle core;

	@BeforeAll
	static void boot() throws Exception {
		File sdk = new File(System.getProperty("vdf.sdk")).getCanonicalFile();
		core = Host.getBundle(Host.start(new String[0], new File(sdk, "VirtualDevice"), work.toFile()), "com.soldarex.vdf.core");
	}

	@AfterAll
	static void shutdown() throws Exception {
		EclipseStarter.shutdown();
	}

	@SuppressWarnings("unchecked")
	@Test
	void writesAConfigurationAndReadsItBack() throws Exception {
		// These types come from the bundle's class loader, so they are built and filled only
		// through the reflective call helper, adding to the lists their getters return.
		Object factory = core.loadClass("com.soldarex.vdf.core.generated.configuration.ObjectFactory").getConstructor().newInstance();
		Class<?> manager = core.loadClass("com.soldarex.vdf.core.VDConfigurationManager");
		Object config = call(factory, "createVDConfigurationType");
		for (String id : List.of("dev1", "dev2")) {
			Object device = call(factory, "createDeviceType");
			call(device, "setID", id);
			call(device, "setLabel", "Device " + id);
			// dev2 alone is physical and dev1 alone has its feature mapped, so each flag differs
			// between the two devices.
			call(device, "setPhysicalDevice", id.equals("dev2"));
			Object feature = call(factory, "createFeatureType");
			call(feature, "setName", "Headpose");
			call(feature, "setSparseDeviceName", "ML1HeadposeSparseDevice");
			call(feature, "setMapped", id.equals("dev1"));
			((List<Object>) call(device, "getFeature")).add(feature);
			Object sparse = call(factory, "createSparseDeviceType");
			call(sparse, "setName", "ML1HeadposeSparseDevice");
			call(sparse, "setConfigurationSettings", call(factory, "createConfigurationSettingsType"));
			// Each row is key, type name and value text, covering a float, a boolean, a string and
			// a float list.
			for (String[] setting : new String[][] { { "confidence", "FLOATING", "0.5" }, { "tracking", "BOOLEAN", "true" },
					{ "mode", "STR", "MLHeadTrackingMode_6DOF" }, { "offset", "FLOATING_LIST", "[1.5,-2.0]" } }) {
				Object property = call(factory, "createPropertyType");
				call(property, "setKey", setting[0]);
				call(property, "setType", setting[1]);
				call(property, "setValue", setting[2]);
				((List<Object>) call(call(sparse, "getConfigurationSettings"), "getProperty")).add(property);
			}
			((List<Object>) call(sparse, "getMappedChannel")).add("Head Transform");
			((List<Object>) call(device, "getSparseDevice")).add(sparse);
			((List<Object>) call(config, "getDevice")).add(device);
		}
		File written = work.resolve("Test.vdcfg").toFile();
		File again = work.resolve("Again.vdcfg").toFile();

		call(manager, "writeConfiguration", config, written);
		Object read = call(manager, "readConfiguration", written);
		// Writing what was read and comparing the two files shows that reading and writing back
		// changes nothing in the first file's text.
		call(manager, "writeConfiguration", read, again);

		String text = Files.readString(written.toPath());
		assertTrue(text.contains("<Property Key=\"mode\" Type=\"STR\" Value=\"MLHeadTrackingMode_6DOF\"/>"), text);
		assertEquals(text, Files.readString(again.toPath()));
		List<?> devices = (List<?>) call(read, "getDevice");
		assertEquals(2, devices.size());
		// Index 1 is dev2, the only physical device, so this also shows that device order survives
		// the read.
		assertEquals(true, call(devices.get(1), "isPhysicalDevice"));
	}
}
