/*
 * Stand-in for the device applications of the Virtual Device Server (VDS), the programs hosting its
 * sparse devices: launched under a label (the VDCLI stand-in's -R) and killed by it
 * (KillDeviceApplication), and the connection to a physical device's ZI server, whose devices run
 * as the application labelled "ML1". The application "<label>SparseDevice" hosts the standard
 * devices of that application label (Devices), which start when the first client subscribes to the
 * server's events; "ML1SparseDevice" hosts the devices relaying a physical device.
 */
package com.soldarex.vdf.stubs.vds;

import static com.soldarex.vdf.core.model.SparseDeviceType.EyeTracking;
import static com.soldarex.vdf.core.model.SparseDeviceType.GraphicsView;
import static com.soldarex.vdf.core.model.SparseDeviceType.HandTracking;
import static com.soldarex.vdf.core.model.SparseDeviceType.Headpose;
import static com.soldarex.vdf.core.model.SparseDeviceType.Input;

import com.google.protobuf.Message;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ml.vds.VDSEvents.ApplicationStartedEvent;
import ml.vds.VDSEvents.ApplicationStoppedEvent;
import ml.vds.VDSRequests.KillDeviceApplication;
import vdcli.VDCLIRequests.Application;
import vdcli.VDCLIRequests.ConnectDevice;
import vdcli.VDCLIRequests.DisconnectDevice;
import vdcli.VDCLIRequests.LaunchApplication;
import vdcli.VDCLIRequests.ListApplications;

/**
 * The running applications by label, each with the devices it added to the server, and the
 * physical device the server is connected to. Runs on the server thread.
 */
final class Applications {
	private static final String SUFFIX = "SparseDevice";
	/** The application of a physical device's devices, and its label while the device is connected. */
	private static final String ML1 = "ML1" + SUFFIX;
	private static final String ML1_LABEL = "ML1";

	private record Running(String name, List<String> devices) {
	}

	private final VDServer server;
	private final Map<String, Running> active = new LinkedHashMap<>();
	private String connected;
	private int port;

	/** Registers the requests. */
	Applications(VDServer server) {
		this.server = server;
		Requests requests = server.getRequests();
		requests.on(ListApplications.getDefaultInstance(), r -> {
			ListApplications.Reply.Builder reply = ListApplications.Reply.newBuilder();
			if (r.getActive())
				this.active.forEach((label, app) -> reply.addApplications(Application.newBuilder().setLabel(label).setName(app.name())));
			else
				available().forEach((name, label) -> reply.addApplications(Application.newBuilder().setLabel(label).setName(name)));
			return reply.build();
		});
		requests.on(LaunchApplication.getDefaultInstance(), r -> launch(r.getName(), r.getLabel()));
		requests.on(KillDeviceApplication.getDefaultInstance(), r -> kill(r.getApplication()));
		requests.on(ConnectDevice.getDefaultInstance(), this::connect);
		requests.on(DisconnectDevice.getDefaultInstance(), this::disconnect);
	}

	/** Launches the applications of the standard devices. */
	void startStandard() {
		Set<String> standard = new LinkedHashSet<>();
		Devices.standard().forEach(device -> standard.add(device.getApplication()));
		standard.forEach(label -> launch(label + SUFFIX, ""));
	}

	/** The applications that can be launched, by name, with their default labels. */
	private static Map<String, String> available() {
		Map<String, String> apps = new TreeMap<>();
		Devices.standard().forEach(device -> apps.put(device.getApplication() + SUFFIX, device.getApplication()));
		apps.put(ML1, ML1_LABEL);
		return apps;
	}

	/** New devices of the application. */
	private static List<SparseDevice> devices(String name) {
		if (name.equals(ML1)) {
			return List.of(new SparseDevice("ML1HeadposeSparseDevice", "Head Pose", Headpose, ML1_LABEL),
					new SparseDevice("ML1EyeTrackingSparseDevice", "Eye Tracking", EyeTracking, ML1_LABEL),
					new SparseDevice("ML1HandTrackingSparseDevice", "Hands", HandTracking, ML1_LABEL),
					new SparseDevice("ML1InputSparseDevice", "Input Controllers", Input, ML1_LABEL),
					new SparseDevice("ML1GraphicsViewSparseDevice", "Graphics View", GraphicsView, ML1_LABEL));
		}
		return Devices.standard().stream().filter(device -> name.equals(device.getApplication() + SUFFIX)).toList();
	}

	/** Runs the application under label, or its default label when label is empty. */
	private Message launch(String name, String label) {
		String defaultLabel = available().get(name);
		if (defaultLabel == null)
			return Requests.error("no device application " + name);
		String as = label.isEmpty() ? defaultLabel : label;
		if (this.active.containsKey(as))
			return Requests.error("a device application runs as " + as + " already");
		List<SparseDevice> devices = devices(name);
		for (SparseDevice device : devices) {
			SparseDevice running = this.server.getDevices().get(device.getName());
			if (running != null)
				return Requests.error(device.getName() + " runs in " + running.getApplication() + " already");
		}
		this.active.put(as, new Running(name, devices.stream().map(SparseDevice::getName).toList()));
		this.server.publish(ApplicationStartedEvent.newBuilder().setApplicationLabel(as).setApplicationName(name).build());
		for (SparseDevice device : devices) {
			device.setApplication(as);
			this.server.addDevice(device);
		}
		return LaunchApplication.Reply.newBuilder().setLabel(as).build();
	}

	private Message kill(String label) {
		Running app = this.active.remove(label);
		if (app == null)
			return Requests.error("no device application runs as " + label);
		app.devices().forEach(this.server::removeDevice);
		this.server.publish(ApplicationStoppedEvent.newBuilder().setApplicationLabel(label).build());
		return KillDeviceApplication.Reply.getDefaultInstance();
	}

	/** Records the connection and runs the physical device's devices. */
	private Message connect(ConnectDevice request) {
		if (this.connected != null)
			return Requests.error("connected to " + this.connected + " on port " + this.port + " already");
		Message launched = launch(ML1, ML1_LABEL);
		if (!(launched instanceof LaunchApplication.Reply))
			return launched;
		this.connected = request.getDevice();
		this.port = request.getPort();
		return ConnectDevice.Reply.getDefaultInstance();
	}

	private Message disconnect(DisconnectDevice request) {
		if (!request.getDevice().equals(this.connected))
			return Requests.error(request.getDevice() + " is not connected");
		this.connected = null;
		if (this.active.containsKey(ML1_LABEL))
			kill(ML1_LABEL);
		return DisconnectDevice.Reply.getDefaultInstance();
	}
}
