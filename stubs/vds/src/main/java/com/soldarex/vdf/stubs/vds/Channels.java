/*
 * Stand-in for the channels of the Virtual Device Server (VDS): the data streams its sparse devices
 * produce and observe, and the mapping that picks, per channel, the producer device feeding it and
 * the observer devices reading it. A device's channels follow its type; the mapping changes only by
 * requests (the VDCLI stand-in's -M, -U, --map-device, --unmap-device and -L) and when a device goes.
 * Absolute data a client sets on a channel is kept and published as the channel's data, again when
 * a client asks for it.
 */
package com.soldarex.vdf.stubs.vds;

import static com.soldarex.vdf.core.model.SparseDeviceType.EyeTracking;
import static com.soldarex.vdf.core.model.SparseDeviceType.GraphicsView;
import static com.soldarex.vdf.core.model.SparseDeviceType.HandTracking;
import static com.soldarex.vdf.core.model.SparseDeviceType.Headpose;
import static com.soldarex.vdf.core.model.SparseDeviceType.ImageTracking;
import static com.soldarex.vdf.core.model.SparseDeviceType.Input;
import static com.soldarex.vdf.core.model.SparseDeviceType.Peripheral;
import static com.soldarex.vdf.core.model.SparseDeviceType.Recorder;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.soldarex.vdf.core.model.SparseDeviceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import ml.ch.Channels.ChannelRole;
import ml.ch.Channels.EyeTrackingStateDataEvent;
import ml.ch.Channels.GestureTrackingDataEvent;
import ml.ch.Channels.HandTrackingDataEvent;
import ml.ch.Channels.HeadTrackingStateDataEvent;
import ml.ch.Channels.ImageTargetResultDataEvent;
import ml.ch.Channels.InputControllerDataEvent;
import ml.ch.Channels.NamedChannelData;
import ml.ch.Channels.SharedBufferChannelDataUpdatedEvent;
import ml.ch.Channels.TransformChannelDataEvent;
import ml.ch.Channels.Vec3ChannelDataEvent;
import ml.vds.VDSEvents.ChannelAbsoluteDataChangedEvent;
import ml.vds.VDSEvents.ChannelMappingChangedEvent;
import ml.vds.VDSEvents.ChannelRegisteredEvent;
import ml.vds.VDSEvents.ChannelUnregisteredEvent;
import ml.vds.VDSRequests.GetAbsoluteChannelData;
import ml.vds.VDSRequests.ResendLatestChannelData;
import ml.vds.VDSRequests.ResetAbsoluteChannelData;
import ml.vds.VDSRequests.SetAbsoluteChannelData;
import vdcli.VDCLIRequests.Channel;
import vdcli.VDCLIRequests.GetChannelMapping;
import vdcli.VDCLIRequests.ListChannels;
import vdcli.VDCLIRequests.MapChannels;
import vdcli.VDCLIRequests.MapDevices;
import vdcli.VDCLIRequests.Mapping;

/**
 * The channels of the registered devices and their mapping. A channel has at most one producer
 * device; the client hears of producer changes by ChannelMappingChangedEvents. Runs on the server
 * thread: register and unregister are called as devices come and go.
 */
final class Channels {
	/** The data event each channel carries. */
	private static final Map<String, Descriptor> TYPES = Map.of(
			"Head Transform", TransformChannelDataEvent.getDescriptor(),
			"Head Tracking State", HeadTrackingStateDataEvent.getDescriptor(),
			"Eye Fixation", Vec3ChannelDataEvent.getDescriptor(),
			"Eye Tracking State", EyeTrackingStateDataEvent.getDescriptor(),
			"Hand Tracking", HandTrackingDataEvent.getDescriptor(),
			"Gesture Tracking", GestureTrackingDataEvent.getDescriptor(),
			"Input Controller", InputControllerDataEvent.getDescriptor(),
			"Image Target Result", ImageTargetResultDataEvent.getDescriptor(),
			"Graphics Contract", SharedBufferChannelDataUpdatedEvent.getDescriptor());
	/** The channels a device of a type produces; "<" marks one it observes. */
	private static final Map<SparseDeviceType, List<String>> BY_TYPE = Map.of(
			Headpose, List.of("Head Transform", "Head Tracking State"),
			EyeTracking, List.of("Eye Fixation", "Eye Tracking State"),
			HandTracking, List.of("Hand Tracking", "Gesture Tracking"),
			Input, List.of("Input Controller"),
			ImageTracking, List.of("Image Target Result"),
			Peripheral, List.of("Head Transform", "Input Controller"),
			Recorder, List.of("<Head Transform", "<Eye Fixation", "<Hand Tracking", "<Input Controller"),
			GraphicsView, List.of("Graphics Contract"));

	private final VDServer server;
	private final Map<String, Integer> ids = new HashMap<>();
	private final Map<String, String> producers = new TreeMap<>();
	private final Map<String, Set<String>> observers = new TreeMap<>();
	private final Map<String, NamedChannelData> absolute = new TreeMap<>();

	Channels(VDServer server) {
		this.server = server;
		Requests requests = server.getRequests();
		requests.on(ListChannels.getDefaultInstance(), r -> {
			ListChannels.Reply.Builder reply = ListChannels.Reply.newBuilder();
			registered().forEach((name, type) -> reply.addChannels(Channel.newBuilder().setName(name).setLabel(name).setType(type.getFullName())));
			return reply.build();
		});
		requests.on(GetChannelMapping.getDefaultInstance(), r -> table());
		requests.on(MapChannels.getDefaultInstance(), this::mapChannels);
		requests.on(MapDevices.getDefaultInstance(), this::mapDevices);
		requests.on(SetAbsoluteChannelData.getDefaultInstance(), this::setAbsolute);
		requests.on(GetAbsoluteChannelData.getDefaultInstance(), r -> {
			if (!registered().containsKey(r.getChannel()))
				return Requests.error("no channel " + r.getChannel());
			if (this.absolute.containsKey(r.getChannel()))
				send(this.absolute.get(r.getChannel()));
			return GetAbsoluteChannelData.Reply.getDefaultInstance();
		});
		requests.on(ResetAbsoluteChannelData.getDefaultInstance(), r -> {
			if (!registered().containsKey(r.getChannel()))
				return ResetAbsoluteChannelData.Error.newBuilder().setMessage("no channel " + r.getChannel()).build();
			this.absolute.remove(r.getChannel());
			this.server.publish(ChannelAbsoluteDataChangedEvent.getDefaultInstance());
			return ResetAbsoluteChannelData.Reply.getDefaultInstance();
		});
		requests.on(ResendLatestChannelData.getDefaultInstance(), r -> {
			for (NamedChannelData data : this.absolute.values())
				send(data);
			return ResendLatestChannelData.Reply.getDefaultInstance();
		});
	}

	/** Gives a device being added the channels of its type and announces them. */
	void register(SparseDevice device) {
		for (String row : BY_TYPE.getOrDefault(SparseDeviceType.valueOf(device.info().getType()), List.of())) {
			boolean observed = row.startsWith("<");
			String channel = observed ? row.substring(1) : row;
			(observed ? device.getObserverChannels() : device.getProducerChannels()).add(channel);
			this.ids.putIfAbsent(channel, this.ids.size() + 1);
			this.server.publish(ChannelRegisteredEvent.newBuilder().setDevice(device.getName()).setChannel(channel)
					.setRole(observed ? ChannelRole.Observer : ChannelRole.Producer).build());
		}
	}

	/** Unmaps a device the server removed and announces its channels gone. */
	void unregister(SparseDevice device) {
		unmapDevice(device.getName());
		for (ChannelRole role : ChannelRole.values()) {
			for (String channel : role == ChannelRole.Producer ? device.getProducerChannels() : device.getObserverChannels())
				this.server.publish(ChannelUnregisteredEvent.newBuilder().setDevice(device.getName()).setChannel(channel).setRole(role).build());
		}
		this.absolute.keySet().retainAll(registered().keySet());
	}

	/** The channels of the registered devices and their types, by name. */
	private Map<String, Descriptor> registered() {
		Map<String, Descriptor> channels = new TreeMap<>();
		for (SparseDevice device : this.server.getDevices().values()) {
			device.getProducerChannels().forEach(channel -> channels.put(channel, TYPES.get(channel)));
			device.getObserverChannels().forEach(channel -> channels.put(channel, TYPES.get(channel)));
		}
		return channels;
	}

	private GetChannelMapping.Reply table() {
		GetChannelMapping.Reply.Builder reply = GetChannelMapping.Reply.newBuilder();
		this.producers.forEach((channel, device) -> reply.addProducers(Mapping.newBuilder().setChannel(channel).setDevice(device)));
		this.observers.forEach((channel, devices) -> devices.forEach(device -> reply.addObservers(Mapping.newBuilder().setChannel(channel).setDevice(device))));
		return reply.build();
	}

	/** Checks every pair first, so that a wrong one changes nothing. */
	private Message mapChannels(MapChannels request) {
		List<Mapping> mappings = new ArrayList<>();
		for (Mapping mapping : request.getMappingsList()) {
			SparseDevice device = this.server.getDevices().get(mapping.getDevice());
			if (device == null && request.getReplace())
				continue;
			String channel = mapping.getChannel();
			if (device == null)
				return Requests.error("no sparse device " + mapping.getDevice());
			if (!device.getProducerChannels().contains(channel) && !device.getObserverChannels().contains(channel))
				return Requests.error(device.getName() + " has no channel " + channel);
			if (request.getUnmap() && !device.getName().equals(this.producers.get(channel))
					&& !this.observers.getOrDefault(channel, Set.of()).contains(device.getName()))
				return Requests.error(channel + " is not mapped to " + device.getName());
			mappings.add(mapping);
		}
		if (request.getReplace()) {
			new TreeMap<>(this.producers).forEach(this::unmap);
			this.observers.clear();
		}
		for (Mapping mapping : mappings) {
			if (request.getUnmap())
				unmap(mapping.getChannel(), mapping.getDevice());
			else
				map(mapping.getChannel(), this.server.getDevices().get(mapping.getDevice()));
		}
		return table();
	}

	private Message mapDevices(MapDevices request) {
		for (String name : request.getUnmapList())
			if (!this.server.getDevices().containsKey(name))
				return Requests.error("no sparse device " + name);
		for (String name : request.getMapList())
			if (!this.server.getDevices().containsKey(name))
				return Requests.error("no sparse device " + name);
		request.getUnmapList().forEach(this::unmapDevice);
		for (String name : request.getMapList()) {
			SparseDevice device = this.server.getDevices().get(name);
			device.getProducerChannels().forEach(channel -> map(channel, device));
			device.getObserverChannels().forEach(channel -> map(channel, device));
		}
		return MapDevices.Reply.getDefaultInstance();
	}

	/** Makes the device the channel's producer if it produces the channel, else one of its observers. */
	private void map(String channel, SparseDevice device) {
		if (device.getProducerChannels().contains(channel)) {
			String old = this.producers.put(channel, device.getName());
			if (!device.getName().equals(old))
				changed(channel, old, device.getName());
		} else {
			this.observers.computeIfAbsent(channel, c -> new TreeSet<>()).add(device.getName());
		}
	}

	private void unmap(String channel, String device) {
		if (this.producers.remove(channel, device))
			changed(channel, device, null);
		Set<String> devices = this.observers.get(channel);
		if (devices != null && devices.remove(device) && devices.isEmpty())
			this.observers.remove(channel);
	}

	private void unmapDevice(String device) {
		Set<String> channels = new TreeSet<>(this.producers.keySet());
		channels.addAll(this.observers.keySet());
		channels.forEach(channel -> unmap(channel, device));
	}

	/** Tells the clients that the channel's producer changed. */
	private void changed(String channel, String oldDevice, String newDevice) {
		ChannelMappingChangedEvent.Builder event = ChannelMappingChangedEvent.newBuilder().setChannel(channel);
		if (oldDevice != null)
			event.addOldDevices(oldDevice);
		if (newDevice != null)
			event.addNewDevices(newDevice);
		this.server.publish(event.build());
	}

	/** Keeps data of the channel's own type and publishes it. */
	private Message setAbsolute(SetAbsoluteChannelData request) throws InvalidProtocolBufferException {
		NamedChannelData data = request.getData();
		Descriptor type = registered().get(data.getChannel());
		if (type == null || !type.getFullName().equals(data.getDataType()))
			return SetAbsoluteChannelData.Error.newBuilder().setMessage(type == null ? "no channel " + data.getChannel()
					: data.getChannel() + " carries " + type.getFullName() + ", not " + data.getDataType()).build();
		this.absolute.put(data.getChannel(), data);
		send(data);
		this.server.publish(ChannelAbsoluteDataChangedEvent.getDefaultInstance());
		return SetAbsoluteChannelData.Reply.getDefaultInstance();
	}

	/** Publishes the data as its channel's data event. */
	private void send(NamedChannelData data) throws InvalidProtocolBufferException {
		this.server.publishData(data.getChannel(), this.ids.get(data.getChannel()),
				DynamicMessage.parseFrom(TYPES.get(data.getChannel()), data.getDataSerialized()));
	}
}
