/*
 * Stand-in for the JSON form in which the Virtual Device Server (VDS) writes and reads device
 * configurations ((De)Serialize(Multi)DeviceConfiguration; VDSClient saves it to a file and loads it
 * back). Each value carries its kind, so reading needs no schema:
 * {"device_name": .., "device_label": .., "settings": [{"name": .., "type": "FLOATING", "value": 0.5}]},
 * a named map's value is {key: {"type": .., "value": ..}}, several devices are {"devices": [..]}.
 */
package com.soldarex.vdf.stubs.vds;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import ml.cfg.ConfigurationSettings.BoolList;
import ml.cfg.ConfigurationSettings.ConfigurationSetting;
import ml.cfg.ConfigurationSettings.FloatList;
import ml.cfg.ConfigurationSettings.IntList;
import ml.cfg.ConfigurationSettings.NamedMap;
import ml.cfg.ConfigurationSettings.NamedMapFieldEntry;
import ml.cfg.ConfigurationSettings.NamedMapList;
import ml.cfg.ConfigurationSettings.StringList;
import ml.cfg.ConfigurationSettings.Variant;
import ml.cfg.ConfigurationSettings.Variant.ValueCase;
import ml.sd.SparseDeviceRequests.DeviceConfigurationData;

/**
 * Converts device configurations to and from JSON; reading throws on text that is not such JSON.
 */
final class ConfigJson {
	private static final Gson GSON = new Gson();

	private ConfigJson() {
	}

	static JsonObject write(String deviceName, String deviceLabel, List<ConfigurationSetting> settings) {
		JsonObject device = new JsonObject();
		device.addProperty("device_name", deviceName);
		device.addProperty("device_label", deviceLabel);
		JsonArray array = new JsonArray();
		for (ConfigurationSetting setting : settings) {
			JsonObject item = write(setting.getValue());
			item.addProperty("name", setting.getName());
			array.add(item);
		}
		device.add("settings", array);
		return device;
	}

	static DeviceConfigurationData read(String json) {
		return read(JsonParser.parseString(json));
	}

	static String writeAll(List<DeviceConfigurationData> devices) {
		JsonArray array = new JsonArray();
		devices.forEach(d -> array.add(write(d.getDeviceName(), d.getDeviceLabel(), d.getSettingsList())));
		JsonObject all = new JsonObject();
		all.add("devices", array);
		return all.toString();
	}

	static List<DeviceConfigurationData> readAll(String json) {
		List<DeviceConfigurationData> devices = new ArrayList<>();
		member(JsonParser.parseString(json), "devices").getAsJsonArray().forEach(d -> devices.add(read(d)));
		return devices;
	}

	private static DeviceConfigurationData read(JsonElement device) {
		DeviceConfigurationData.Builder data = DeviceConfigurationData.newBuilder()
				.setDeviceName(member(device, "device_name").getAsString())
				.setDeviceLabel(member(device, "device_label").getAsString());
		for (JsonElement item : member(device, "settings").getAsJsonArray())
			data.addSettings(ConfigurationSetting.newBuilder().setName(member(item, "name").getAsString()).setValue(readValue(item)));
		return data.build();
	}

	private static JsonObject write(Variant value) {
		JsonObject item = new JsonObject();
		item.addProperty("type", value.getValueCase().name());
		item.add("value", switch (value.getValueCase()) {
			case BOOLEAN -> new JsonPrimitive(value.getBoolean());
			case INTEGER -> new JsonPrimitive(value.getInteger());
			case FLOATING -> new JsonPrimitive(value.getFloating());
			case STR -> new JsonPrimitive(value.getStr());
			case BOOL_LIST -> GSON.toJsonTree(value.getBoolList().getValueList());
			case INTEGER_LIST -> GSON.toJsonTree(value.getIntegerList().getValueList());
			case FLOATING_LIST -> GSON.toJsonTree(value.getFloatingList().getValueList());
			case STR_LIST -> GSON.toJsonTree(value.getStrList().getValueList());
			case NAMED_MAP -> write(value.getNamedMap());
			case NAMED_MAP_LIST -> {
				JsonArray maps = new JsonArray();
				value.getNamedMapList().getValueList().forEach(map -> maps.add(write(map)));
				yield maps;
			}
			case VALUE_NOT_SET -> JsonNull.INSTANCE;
		});
		return item;
	}

	private static JsonObject write(NamedMap map) {
		JsonObject object = new JsonObject();
		map.getMapList().forEach(entry -> object.add(entry.getKey(), write(entry.getValue())));
		return object;
	}

	private static Variant readValue(JsonElement item) {
		JsonElement value = member(item, "value");
		Variant.Builder variant = Variant.newBuilder();
		switch (ValueCase.valueOf(member(item, "type").getAsString())) {
			case BOOLEAN -> variant.setBoolean(value.getAsBoolean());
			case INTEGER -> variant.setInteger(value.getAsLong());
			case FLOATING -> variant.setFloating(value.getAsFloat());
			case STR -> variant.setStr(value.getAsString());
			case BOOL_LIST -> {
				BoolList.Builder list = variant.getBoolListBuilder();
				value.getAsJsonArray().forEach(e -> list.addValue(e.getAsBoolean()));
			}
			case INTEGER_LIST -> {
				IntList.Builder list = variant.getIntegerListBuilder();
				value.getAsJsonArray().forEach(e -> list.addValue(e.getAsLong()));
			}
			case FLOATING_LIST -> {
				FloatList.Builder list = variant.getFloatingListBuilder();
				value.getAsJsonArray().forEach(e -> list.addValue(e.getAsFloat()));
			}
			case STR_LIST -> {
				StringList.Builder list = variant.getStrListBuilder();
				value.getAsJsonArray().forEach(e -> list.addValue(e.getAsString()));
			}
			case NAMED_MAP -> variant.setNamedMap(readMap(value));
			case NAMED_MAP_LIST -> {
				NamedMapList.Builder list = variant.getNamedMapListBuilder();
				value.getAsJsonArray().forEach(e -> list.addValue(readMap(e)));
			}
			case VALUE_NOT_SET -> {
			}
		}
		return variant.build();
	}

	private static NamedMap readMap(JsonElement object) {
		NamedMap.Builder map = NamedMap.newBuilder();
		object.getAsJsonObject().entrySet()
				.forEach(e -> map.addMap(NamedMapFieldEntry.newBuilder().setKey(e.getKey()).setValue(readValue(e.getValue()))));
		return map.build();
	}

	private static JsonElement member(JsonElement object, String name) {
		JsonElement member = object.getAsJsonObject().get(name);
		if (member == null)
			throw new IllegalArgumentException("missing \"" + name + "\" in " + object);
		return member;
	}
}
