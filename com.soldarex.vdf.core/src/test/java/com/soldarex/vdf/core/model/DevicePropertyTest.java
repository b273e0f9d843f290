/*
 * Round-trips DeviceProperty values through the protobuf ConfigurationSetting and its Variant, and
 * through the configuration file form. Each Variant case is converted out and back and compared
 * with equals. A named map is checked entry by entry for the Variant case each Java type picks. A
 * nested map and an empty string go through toConfigurationFileProperty and back, and are compared
 * by their protobuf form.
 */
package com.soldarex.vdf.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soldarex.vdf.core.MLException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ml.cfg.ConfigurationSettings.ConfigurationSetting;
import ml.cfg.ConfigurationSettings.NamedMapFieldEntry;
import ml.cfg.ConfigurationSettings.Variant;
import ml.cfg.ConfigurationSettings.Variant.ValueCase;

import org.junit.jupiter.api.Test;

/** Converts device properties to protobuf settings and back */
class DevicePropertyTest {

	@Test
	void eachValueTypeSurvivesTheVariant() {
		// Integers are given as Long and floats as Float. equals on the property read back holds
		// for these types.
		Map<ValueCase, Object> values = new LinkedHashMap<>();
		values.put(ValueCase.BOOLEAN, true);
		values.put(ValueCase.INTEGER, 42L);
		values.put(ValueCase.FLOATING, 1.5f);
		values.put(ValueCase.STR, "abc");
		values.put(ValueCase.BOOL_LIST, List.of(true, false));
		values.put(ValueCase.INTEGER_LIST, List.of(1L, -2L));
		values.put(ValueCase.FLOATING_LIST, List.of(0.5f, 2f));
		values.put(ValueCase.STR_LIST, List.of("a", "b"));
		// VALUE_NOT_SET is paired with a string. It must still come back as an equal property with
		// the same case.
		values.put(ValueCase.VALUE_NOT_SET, "Value Not Set");
		for (Map.Entry<ValueCase, Object> ent : values.entrySet()) {
			DeviceProperty prop = new DeviceProperty("key", ent.getKey(), ent.getValue());
			ConfigurationSetting cs = prop.toProtoBufConfigurationSetting();
			assertEquals("key", cs.getName());
			assertEquals(ent.getKey(), cs.getValue().getValueCase());
			assertEquals(prop, new DeviceProperty(cs));
		}
	}

	@Test
	void namedMapEntriesKeepTheirType() {
		Map<String, Object> map = new HashMap<>();
		map.put("count", 5L);
		map.put("ids", List.of(1L, 2L));
		map.put("scale", 0.5f);
		map.put("name", "x");
		map.put("on", true);
		ConfigurationSetting cs = new DeviceProperty("map", ValueCase.NAMED_MAP, map).toProtoBufConfigurationSetting();

		DeviceProperty back = new DeviceProperty(cs);
		assertEquals(ValueCase.NAMED_MAP, back.getType());
		Map<String, Variant> entries = new HashMap<>();
		// A NAMED_MAP read back holds a list of NamedMapFieldEntry, not the Java map it was built
		// from, so the entries are collected by key.
		for (Object ent : (List<?>) back.getValue()) {
			entries.put(((NamedMapFieldEntry) ent).getKey(), ((NamedMapFieldEntry) ent).getValue());
		}
		assertEquals(map.keySet(), entries.keySet());
		// Long becomes INTEGER, a list of Long becomes INTEGER_LIST and Float becomes FLOATING.
		assertEquals(ValueCase.INTEGER, entries.get("count").getValueCase());
		assertEquals(ValueCase.INTEGER_LIST, entries.get("ids").getValueCase());
		assertEquals(ValueCase.FLOATING, entries.get("scale").getValueCase());
		for (String key : map.keySet()) {
			// getVariantValue turns each entry's Variant back into the Java value put into the
			// map.
			assertEquals(map.get(key), DeviceProperty.getVariantValue(entries.get(key)));
		}
		// the entries read back convert to the same Variant again
		assertEquals(cs, back.toProtoBufConfigurationSetting());
	}

	@Test
	void nestedMapsAndEmptyStringsSurviveTheConfigurationFile() throws MLException {
		// Built from a protobuf setting, so the nested map is in its read-back form before it goes
		// to the configuration file.
		DeviceProperty nested = new DeviceProperty(new DeviceProperty("map", ValueCase.NAMED_MAP, Map.of("inner", Map.of("name", "x"))).toProtoBufConfigurationSetting());
		for (DeviceProperty prop : List.of(nested, new DeviceProperty("text", ValueCase.STR, ""))) {
			DeviceProperty back = new DeviceProperty(prop.toConfigurationFileProperty());
			// Comparing the protobuf settings checks the name, the Variant case and the nested
			// values together.
			assertEquals(prop.toProtoBufConfigurationSetting(), back.toProtoBufConfigurationSetting());
		}
	}
}
