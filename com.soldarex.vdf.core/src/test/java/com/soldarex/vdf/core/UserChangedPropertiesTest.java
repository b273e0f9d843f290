/*
 * Checks the per-device store of user-changed properties through its shared instance: a later
 * value for the same key replaces the earlier one, and storing null removes it.
 */
package com.soldarex.vdf.core;

import static org.junit.jupiter.api.Assertions.*;

import com.soldarex.vdf.core.model.DeviceProperty;

import ml.cfg.ConfigurationSettings.Variant.ValueCase;

import org.junit.jupiter.api.Test;

/** Records the properties the user changed, per device */
class UserChangedPropertiesTest {

	@Test
	void storesReplacesAndRemovesChangedProperties() {
		UserChangedProperties changes = UserChangedProperties.instance();
		DeviceProperty speed = new DeviceProperty("speed", ValueCase.FLOATING, 2f);
		changes.storePropertyValue("dev", "speed", new DeviceProperty("speed", ValueCase.FLOATING, 1f));
		changes.storePropertyValue("dev", "speed", speed);
		assertArrayEquals(new DeviceProperty[] { speed }, changes.getProperties("dev"));
		changes.storePropertyValue("dev", "speed", null);
		// After the removal the device still answers with an empty array, while a device never
		// stored answers null.
		assertArrayEquals(new DeviceProperty[0], changes.getProperties("dev"));
		assertNull(changes.getProperties("other"));
		assertThrows(IllegalArgumentException.class, () -> changes.storePropertyValue("", "speed", speed));
	}
}
