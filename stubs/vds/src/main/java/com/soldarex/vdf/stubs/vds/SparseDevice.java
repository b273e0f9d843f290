/*
 * Stand-in for a sparse device of the Virtual Device Server (VDS): its description (DeviceInfo),
 * its property schema and its configuration, answered on its own REP socket with the requests
 * VDSClient sends to a device (ml.sd.SparseDeviceRequests). Values live in memory and change only
 * by requests; every change is published as a DeviceEvent carrying a ConfigurationChangedEvent.
 */
package com.soldarex.vdf.stubs.vds;

import com.google.protobuf.Message;
import com.soldarex.vdf.core.model.SparseDeviceType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ml.cfg.ConfigurationSettings.ConfigurationProperty;
import ml.cfg.ConfigurationSettings.ConfigurationSetting;
import ml.cfg.ConfigurationSettings.Enumeration;
import ml.cfg.ConfigurationSettings.NamedMapFieldEntry;
import ml.cfg.ConfigurationSettings.PropertyCategory;
import ml.cfg.ConfigurationSettings.Variant;
import ml.sd.SparseDeviceEvents.ConfigurationChangedEvent;
import ml.sd.SparseDeviceRequests.DeserializeDeviceConfiguration;
import ml.sd.SparseDeviceRequests.DeserializeMultiDeviceConfiguration;
import ml.sd.SparseDeviceRequests.GetDeviceConfiguration;
import ml.sd.SparseDeviceRequests.GetDeviceProperties;
import ml.sd.SparseDeviceRequests.ResetDeviceConfiguration;
import ml.sd.SparseDeviceRequests.SerializeDeviceConfiguration;
import ml.sd.SparseDeviceRequests.SerializeMultiDeviceConfiguration;
import ml.sd.SparseDeviceRequests.SetDeviceConfiguration;
import ml.vds.VDSRequests.DeviceInfo;

import org.zeromq.ZMQ;

/**
 * One sparse device: schema (properties, enumerations, categories), current values, channels and
 * the request table of its REP socket, to which more handlers may be added.
 */
public class SparseDevice {
	private final String name;
	private final String label;
	private final SparseDeviceType type;
	private String application;
	private final Map<String, ConfigurationProperty> properties = new LinkedHashMap<>();
	private final Map<String, Enumeration> enumerations = new LinkedHashMap<>();
	private final Map<String, String> categories = new LinkedHashMap<>();
	private final Map<String, Variant> values = new LinkedHashMap<>();
	private final List<String> producerChannels = new ArrayList<>();
	private final List<String> observerChannels = new ArrayList<>();
	private final Requests requests;
	private VDServer server;
	private int id;
	private ZMQ.Socket socket;
	private String address;

	public SparseDevice(String name, String label, SparseDeviceType type, String application) {
		this.name = name;
		this.label = label;
		this.type = type;
		this.application = application;
		this.requests = new Requests(name);
		this.requests.on(GetDeviceProperties.getDefaultInstance(), request -> GetDeviceProperties.Reply.newBuilder()
				.addAllProperties(this.properties.values()).addAllEnumerations(this.enumerations.values())
				.addAllCategories(this.categories.entrySet().stream()
						.map(c -> PropertyCategory.newBuilder().setPath(c.getKey()).setLabel(c.getValue()).build()).toList())
				.build());
		this.requests.on(GetDeviceConfiguration.getDefaultInstance(),
				request -> GetDeviceConfiguration.Reply.newBuilder().addAllSettings(settings()).build());
		this.requests.on(SetDeviceConfiguration.getDefaultInstance(), this::set);
		this.requests.on(ResetDeviceConfiguration.getDefaultInstance(), this::reset);
		this.requests.on(SerializeDeviceConfiguration.getDefaultInstance(), request -> SerializeDeviceConfiguration.Reply.newBuilder()
				.setJsonData(ConfigJson.write(request.getDeviceName(), request.getDeviceLabel(), request.getSettingsList()).toString()).build());
		this.requests.on(DeserializeDeviceConfiguration.getDefaultInstance(), request -> DeserializeDeviceConfiguration.Reply.newBuilder()
				.addAllSettings(ConfigJson.read(request.getJsonData()).getSettingsList()).build());
		this.requests.on(SerializeMultiDeviceConfiguration.getDefaultInstance(), request -> SerializeMultiDeviceConfiguration.Reply.newBuilder()
				.setJsonData(ConfigJson.writeAll(request.getDevicesList())).build());
		this.requests.on(DeserializeMultiDeviceConfiguration.getDefaultInstance(), request -> DeserializeMultiDeviceConfiguration.Reply.newBuilder()
				.addAllDevices(ConfigJson.readAll(request.getJsonData())).build());
	}

	/** Adds a property to the schema, its default as current value; enumeration may be null. */
	public SparseDevice property(ConfigurationProperty property, Enumeration enumeration, String category) {
		this.properties.put(property.getName(), property);
		this.values.put(property.getName(), property.getDefault());
		if (enumeration != null)
			this.enumerations.put(enumeration.getName(), enumeration);
		this.categories.putIfAbsent(category, category);
		return this;
	}

	/** Adds a property category with its label; a category only a property names is labelled with its path. */
	public SparseDevice category(String path, String label) {
		this.categories.put(path, label);
		return this;
	}

	/** Sets a value of the configuration, as a device's start does. */
	protected void setValue(String name, Variant value) {
		this.values.put(name, value);
	}

	/** Drops a setting from the configuration, as a forced reset does; its property stays in the schema. */
	protected void unset(String name) {
		this.values.remove(name);
	}

	/** Handlers of this device's requests. */
	public Requests getRequests() {
		return this.requests;
	}

	public String getName() {
		return this.name;
	}

	public String getLabel() {
		return this.label;
	}

	public String getApplication() {
		return this.application;
	}

	/** Sets the label of the application hosting the device, before the server adds it. */
	void setApplication(String application) {
		this.application = application;
	}

	public List<String> getProducerChannels() {
		return this.producerChannels;
	}

	public List<String> getObserverChannels() {
		return this.observerChannels;
	}

	/** The address of the device's REP socket, once the server opened it. */
	public String getAddress() {
		return this.address;
	}

	public DeviceInfo info() {
		return DeviceInfo.newBuilder().setId(this.id).setName(this.name).setLabel(this.label).setType(this.type.name())
				.setApplicationLabel(this.application).addAllProducerChannels(this.producerChannels)
				.addAllObserverChannels(this.observerChannels).build();
	}

	/** Called by the server when it adds the device: its id and bound REP socket. */
	void open(VDServer server, int id, ZMQ.Socket socket, String address) {
		this.server = server;
		this.id = id;
		this.socket = socket;
		this.address = address;
	}

	ZMQ.Socket getSocket() {
		return this.socket;
	}

	/** The current configuration, in schema order. */
	public List<ConfigurationSetting> settings() {
		List<ConfigurationSetting> settings = new ArrayList<>();
		this.values.forEach((key, value) -> settings.add(ConfigurationSetting.newBuilder().setName(key).setValue(value).build()));
		return settings;
	}

	/** Applies all settings or, if one is wrong, none. */
	private Message set(SetDeviceConfiguration request) {
		for (ConfigurationSetting setting : request.getSettingsList()) {
			String problem = check(setting);
			if (problem != null)
				return SetDeviceConfiguration.Error.newBuilder().setMessage(this.name + ": " + problem).build();
		}
		request.getSettingsList().forEach(setting -> this.values.put(setting.getName(), setting.getValue()));
		changed();
		return SetDeviceConfiguration.Reply.getDefaultInstance();
	}

	/**
	 * Resets the keys (all when none are given) to their defaults, or with force_remove drops them
	 * from the configuration, so the client falls back to the schema defaults.
	 */
	private Message reset(ResetDeviceConfiguration request) {
		List<String> keys = request.getKeysCount() > 0 ? request.getKeysList() : new ArrayList<>(this.properties.keySet());
		for (String key : keys) {
			if (!this.properties.containsKey(key) && !this.values.containsKey(key))
				return ResetDeviceConfiguration.Error.newBuilder().setMessage(this.name + ": unknown setting " + key).build();
		}
		for (String key : keys) {
			if (request.getForceRemove() || !this.properties.containsKey(key))
				this.values.remove(key);
			else
				this.values.put(key, this.properties.get(key).getDefault());
		}
		changed();
		return ResetDeviceConfiguration.Reply.getDefaultInstance();
	}

	private void changed() {
		if (this.server != null)
			this.server.publishDeviceEvent(this.name, ConfigurationChangedEvent.newBuilder().addAllSettings(settings()).build());
	}

	/** Why the setting cannot be applied, or null when it can. */
	private String check(ConfigurationSetting setting) {
		ConfigurationProperty property = this.properties.get(setting.getName());
		if (property == null)
			return "unknown setting " + setting.getName();
		if (property.getReadOnly())
			return setting.getName() + " is read-only";
		Variant value = setting.getValue();
		String problem = checkValue(property.getDefault(), value, !"floatList".equals(property.getType()));
		if (problem != null)
			return setting.getName() + problem;
		Enumeration enumeration = this.enumerations.get(property.getType());
		if (enumeration != null && !enumeration.getValueList().contains(value.getStr()))
			return setting.getName() + ": " + value.getStr() + " is not a value of " + enumeration.getName();
		return null;
	}

	/** Checks value against the default: the same kind, map members and, if fixed, list length. */
	private static String checkValue(Variant expected, Variant value, boolean fixed) {
		if (value.getValueCase() != expected.getValueCase())
			return " takes a " + expected.getValueCase() + " value, not " + value.getValueCase();
		if (fixed && expected.hasFloatingList() && expected.getFloatingList().getValueCount() != value.getFloatingList().getValueCount())
			return " takes " + expected.getFloatingList().getValueCount() + " numbers";
		if (expected.hasNamedMap()) {
			for (NamedMapFieldEntry entry : value.getNamedMap().getMapList()) {
				Variant member = expected.getNamedMap().getMapList().stream().filter(e -> e.getKey().equals(entry.getKey()))
						.map(NamedMapFieldEntry::getValue).findFirst().orElse(null);
				String problem = member == null ? " has no member " + entry.getKey() : checkValue(member, entry.getValue(), true);
				if (problem != null)
					return (member == null ? "" : "." + entry.getKey()) + problem;
			}
		}
		return null;
	}
}
