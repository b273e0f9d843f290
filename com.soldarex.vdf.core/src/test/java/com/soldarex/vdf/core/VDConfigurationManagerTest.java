/*
 * Writes a configuration built with the generated ObjectFactory into a JUnit temporary directory,
 * reads it back and compares each attribute, then checks the error messages for a missing and a
 * malformed file.
 */
package com.soldarex.vdf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarex.vdf.core.generated.configuration.DeviceType;
import com.soldarex.vdf.core.generated.configuration.FeatureType;
import com.soldarex.vdf.core.generated.configuration.ObjectFactory;
import com.soldarex.vdf.core.generated.configuration.PropertyType;
import com.soldarex.vdf.core.generated.configuration.SparseDeviceType;
import com.soldarex.vdf.core.generated.configuration.VDConfigurationType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Writes a .vdcfg file and reads it back */
class VDConfigurationManagerTest {

	@TempDir
	Path tmp;

	@Test
	void writeThenRead() throws Exception {
		ObjectFactory f = new ObjectFactory();
		VDConfigurationType cfg = f.createVDConfigurationType();
		DeviceType dev = f.createDeviceType();
		dev.setID("dev1");
		dev.setLabel("My device");
		FeatureType feature = f.createFeatureType();
		feature.setName("Headpose");
		feature.setMapped(true);
		dev.getFeature().add(feature);
		SparseDeviceType sdev = f.createSparseDeviceType();
		sdev.setName("ML1HeadposeSparseDevice");
		sdev.setConfigurationSettings(f.createConfigurationSettingsType());
		PropertyType prop = f.createPropertyType();
		prop.setKey("Offset");
		prop.setType("FLOATING_LIST");
		// The value is JSON text for a float list; the test expects it back unchanged, so writer
		// and reader pass it through as a plain string.
		prop.setValue("[1.5,-2.0]");
		sdev.getConfigurationSettings().getProperty().add(prop);
		sdev.getMappedChannel().add("Head Transform");
		dev.getSparseDevice().add(sdev);
		cfg.getDevice().add(dev);
		File file = tmp.resolve("Test" + VDConfigurationManager.CONFIG_FILE_EXTENSION).toFile();

		VDConfigurationManager.writeConfiguration(cfg, file);
		// Checks the raw XML: a self-closing Property element with its attributes in Key, Type,
		// Value order, as named by the XmlAttribute annotations of PropertyType.
		assertTrue(Files.readString(file.toPath()).contains("<Property Key=\"Offset\" Type=\"FLOATING_LIST\" Value=\"[1.5,-2.0]\"/>"));
		VDConfigurationType read = VDConfigurationManager.readConfiguration(file);

		// The version is never set on cfg, so this passes only because the write or the read
		// supplies CONFIGURATION_VERSION.
		assertEquals(VDConfigurationManager.CONFIGURATION_VERSION, read.getVersion());
		DeviceType readDev = read.getDevice().get(0);
		assertEquals("dev1", readDev.getID());
		// The physical-device flag was never set, so it reads back as false.
		assertFalse(readDev.isPhysicalDevice());
		assertEquals(Boolean.TRUE, readDev.getFeature().get(0).isMapped());
		SparseDeviceType readSdev = readDev.getSparseDevice().get(0);
		assertEquals("Head Transform", readSdev.getMappedChannel().get(0));
		PropertyType readProp = readSdev.getConfigurationSettings().getProperty().get(0);
		assertEquals("Offset", readProp.getKey());
		assertEquals("FLOATING_LIST", readProp.getType());
		assertEquals("[1.5,-2.0]", readProp.getValue());
	}

	@Test
	void missingOrMalformedFileThrows() throws Exception {
		File missing = tmp.resolve("missing.vdcfg").toFile();
		MLException e = assertThrows(MLException.class, () -> VDConfigurationManager.readConfiguration(missing));
		// The missing-file message is matched exactly, quotes and the File's string form included.
		assertEquals("Configuration file \"" + missing + "\" does not exist.", e.getMessage());

		// An unclosed root tag cannot be parsed, which reaches the format error rather than the
		// missing-file one.
		File broken = Files.writeString(tmp.resolve("broken.vdcfg"), "<VDConfiguration").toFile();
		e = assertThrows(MLException.class, () -> VDConfigurationManager.readConfiguration(broken));
		// Only the ending is fixed; the message is also passed as the failure text, so a mismatch
		// shows it.
		assertTrue(e.getMessage().endsWith("has invalid format."), e.getMessage());
	}
}
