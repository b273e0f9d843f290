/*
 * Stand-in for the Virtual Device Server (VDS), the outside program VDSClient drives. It speaks the
 * client's protocol on localhost: a REP socket for the server's requests, one REP socket per sparse
 * device, an XPUB socket of server events ([type NUL channel NUL int32 channel id][payload], a
 * HelloEvent every HELLO_MS once the first client subscribed), a PUB socket of channel data and a
 * SUB socket for the clients' shared memory events; it writes its line into the server registry and
 * removes it on exit. One thread answers everything, so handlers need no locks.
 */
package com.soldarex.vdf.stubs.vds;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.soldarex.vdf.core.comms.ServerRegistry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;

import ml.ch.Channels.HelloDataEvent;
import ml.vds.VDSEvents.DeviceEvent;
import ml.vds.VDSEvents.DeviceInitializedEvent;
import ml.vds.VDSEvents.DeviceRegisteredEvent;
import ml.vds.VDSEvents.DeviceUnregisteredEvent;
import ml.vds.VDSEvents.HelloEvent;
import ml.vds.VDSEvents.ServerStoppingEvent;
import ml.vds.VDSRequests.GetDeviceInfo;
import ml.vds.VDSRequests.GetDeviceInfos;
import ml.vds.VDSRequests.GetDeviceRequestReplyAddress;
import ml.vds.VDSRequests.GetLogParameters;
import ml.vds.VDSRequests.GetServerDataEventBroadcastAddress;
import ml.vds.VDSRequests.GetServerEventAddress;
import ml.vds.VDSRequests.GetVersion;
import ml.vds.VDSRequests.SetLogParameters;
import ml.vds.sharedMemorySync.SharedMemoryManager.SharedMemoryModifiedEvent;

import org.zeromq.ZMQ;

/**
 * The server: start(port) opens it on its own thread, close() stops it. Handlers of the main
 * socket are added with getRequests().on(...), devices with addDevice; both run on the server
 * thread, so other threads hand such work over with execute.
 */
public class VDServer implements AutoCloseable {
	public static final int DEFAULT_PORT = 17955;
	/** Interval of the HelloEvents, which tell a late subscriber that its subscription works. */
	public static final int HELLO_MS = 200;
	/** Log parameter that makes the server print each request it answers. */
	public static final String LOG_REQUESTS = "VD/Server/Requests";

	static {
		System.loadLibrary("vdsIntf");
	}

	private final ZMQ.Context context = ZMQ.context(1);
	private final ZMQ.Socket main;
	private final ZMQ.Socket events;
	private final ZMQ.Socket data;
	private final ZMQ.Socket memoryEvents;
	private final String address;
	private final String eventAddress;
	private final String dataAddress;
	private final String memoryAddress;
	private final Requests requests = new Requests("VDS");
	private final Map<String, SparseDevice> devices = new LinkedHashMap<>();
	private final List<ZMQ.Socket> closing = new ArrayList<>();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final List<String> logParameters = new ArrayList<>();
	private final ServerMemories memories;
	private final Channels channels;
	private final Applications applications;
	private final Registry registry;
	private final Thread thread = new Thread(this::run, "VDS stand-in");
	private volatile boolean running = true;
	private boolean standardStarted;
	private boolean socketsChanged = true;
	private int lastDeviceId;

	private VDServer(int port) {
		this.address = "tcp://localhost:" + port;
		this.main = this.context.socket(ZMQ.REP);
		this.main.setLinger(0);
		this.main.bind(this.address);
		this.events = this.context.socket(ZMQ.XPUB);
		this.eventAddress = bindRandom(this.events);
		this.data = this.context.socket(ZMQ.PUB);
		this.dataAddress = bindRandom(this.data);
		this.memoryEvents = this.context.socket(ZMQ.SUB);
		this.memoryAddress = bindRandom(this.memoryEvents);
		this.memoryEvents.subscribe(Requests.typeName(SharedMemoryModifiedEvent.getDefaultInstance()).getBytes(StandardCharsets.UTF_8));
		this.memories = new ServerMemories("VDS" + port + ".", this.requests);

		this.requests.on(GetVersion.getDefaultInstance(), r -> GetVersion.Reply.newBuilder().setVersion(ServerRegistry.VDS_PROTOCOL_VERSION).build());
		this.requests.on(GetServerEventAddress.getDefaultInstance(), r -> GetServerEventAddress.Reply.newBuilder().setAddress(this.eventAddress).build());
		this.requests.on(GetServerDataEventBroadcastAddress.getDefaultInstance(),
				r -> GetServerDataEventBroadcastAddress.Reply.newBuilder().setAddress(this.dataAddress).build());
		this.requests.on(GetLogParameters.getDefaultInstance(), r -> GetLogParameters.Reply.newBuilder().addAllParameters(this.logParameters).build());
		this.requests.on(SetLogParameters.getDefaultInstance(), r -> {
			this.logParameters.clear();
			this.logParameters.addAll(r.getParametersList());
			return SetLogParameters.Reply.getDefaultInstance();
		});
		this.requests.on(GetDeviceInfos.getDefaultInstance(), r -> GetDeviceInfos.Reply.newBuilder()
				.addAllDevices(this.devices.values().stream().map(SparseDevice::info).toList()).build());
		this.requests.on(GetDeviceInfo.getDefaultInstance(), r -> {
			SparseDevice device = this.devices.get(r.getDevice());
			return device != null ? GetDeviceInfo.Reply.newBuilder().setDevice(device.info()).build()
					: GetDeviceInfo.Error.newBuilder().setMessage("no sparse device " + r.getDevice()).build();
		});
		this.requests.on(GetDeviceRequestReplyAddress.getDefaultInstance(), r -> {
			SparseDevice device = this.devices.get(r.getDevice());
			return device != null ? GetDeviceRequestReplyAddress.Reply.newBuilder().setAddress(device.getAddress()).build()
					: Requests.error("no sparse device " + r.getDevice());
		});

		this.channels = new Channels(this);
		this.applications = new Applications(this);
		this.registry = new Registry(this.address);
		this.registry.add(ProcessHandle.current().pid(), this.eventAddress, this.memoryAddress, ServerRegistry.VDS_PROTOCOL_VERSION);
	}

	/** Opens a server on localhost:port and starts answering on its own thread. */
	public static VDServer start(int port) {
		VDServer server = new VDServer(port);
		server.thread.start();
		return server;
	}

	/**
	 * Arguments: [--port N] (default 17955) [--logfile F] (the file its output goes to, as VDCLI -s
	 * sets it up; reported as its log parameters). Runs until the process is stopped.
	 */
	public static void main(String[] args) throws InterruptedException {
		int port = DEFAULT_PORT;
		List<String> logParameters = new ArrayList<>();
		for (int i = 0; i < args.length; i += 2) {
			if (i + 1 < args.length && args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (i + 1 < args.length && args[i].equals("--logfile")) {
				logParameters.addAll(List.of(args[i], args[i + 1]));
			} else {
				System.err.println("usage: VDServer [--port N] [--logfile F]");
				System.exit(2);
			}
		}
		VDServer server = new VDServer(port);
		server.logParameters.addAll(logParameters);
		server.thread.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::close));
		System.out.println("VDS stand-in at " + server.address + ", events at " + server.eventAddress);
		server.thread.join();
	}

	/** Stops the server thread, which removes the registry line and closes everything. */
	@Override
	public void close() {
		this.running = false;
		if (Thread.currentThread() != this.thread) {
			try {
				this.thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Runs task on the server thread, where the server's state may be changed. */
	public void execute(Runnable task) {
		this.tasks.add(task);
	}

	public String getAddress() {
		return this.address;
	}

	/** Handlers of the server's main socket. */
	public Requests getRequests() {
		return this.requests;
	}

	public Map<String, SparseDevice> getDevices() {
		return this.devices;
	}

	/** Opens the device's socket and announces it as registered and initialized. */
	public void addDevice(SparseDevice device) {
		ZMQ.Socket socket = this.context.socket(ZMQ.REP);
		device.open(this, ++this.lastDeviceId, socket, bindRandom(socket));
		this.devices.put(device.getName(), device);
		this.socketsChanged = true;
		publish(DeviceRegisteredEvent.newBuilder().setDevice(device.getName()).build());
		this.channels.register(device);
		publish(DeviceInitializedEvent.newBuilder().setDevice(device.getName()).build());
	}

	/** Announces the device as unregistered and closes its socket. */
	public void removeDevice(String name) {
		SparseDevice device = this.devices.remove(name);
		if (device != null) {
			this.closing.add(device.getSocket());
			this.socketsChanged = true;
			this.channels.unregister(device);
			publish(DeviceUnregisteredEvent.newBuilder().setDevice(name).build());
		}
	}

	/** Publishes a server event (channel "" and id 0). */
	public void publish(Message event) {
		send(this.events, "", 0, event);
	}

	/** Publishes a device's event wrapped in a DeviceEvent. */
	public void publishDeviceEvent(String device, Message event) {
		publish(DeviceEvent.newBuilder().setDevice(device).setDeviceEventType(Requests.typeName(event))
				.setDeviceEventSerialized(event.toByteString()).build());
	}

	/** Publishes channel data on the data socket. */
	public void publishData(String channel, int channelId, Message event) {
		send(this.data, channel, channelId, event);
	}

	private static void send(ZMQ.Socket socket, String channel, int channelId, Message event) {
		byte[] type = Requests.typeName(event).getBytes(StandardCharsets.UTF_8);
		byte[] name = channel.getBytes(StandardCharsets.UTF_8);
		ByteBuffer header = ByteBuffer.allocate(type.length + name.length + 6).order(ByteOrder.LITTLE_ENDIAN);
		header.put(type).put((byte) 0).put(name).put((byte) 0).putInt(channelId);
		socket.send(header.array(), ZMQ.SNDMORE);
		socket.send(event.toByteArray(), 0);
	}

	/**
	 * Binds to a free port from a random first one, so that a client's socket left connected to
	 * an earlier server's port does not reach this one.
	 */
	private static String bindRandom(ZMQ.Socket socket) {
		socket.setLinger(0);
		return "tcp://localhost:" + socket.bindToRandomPort("tcp://localhost", ThreadLocalRandom.current().nextInt(0xc000, 0xf000), 0x10000);
	}

	private void run() {
		ZMQ.Poller poller = null;
		List<Runnable> readers = new ArrayList<>();
		long nextHello = 0;
		while (this.running) {
			for (Runnable task; (task = this.tasks.poll()) != null;)
				task.run();
			if (this.socketsChanged) {
				this.closing.forEach(ZMQ.Socket::close);
				this.closing.clear();
				List<SparseDevice> devices = new ArrayList<>(this.devices.values());
				poller = new ZMQ.Poller(devices.size() + 3);
				readers.clear();
				poller.register(this.events, ZMQ.Poller.POLLIN);
				readers.add(this::subscribed);
				poller.register(this.main, ZMQ.Poller.POLLIN);
				readers.add(() -> this.requests.answer(this.main, this.logParameters.contains(LOG_REQUESTS)));
				poller.register(this.memoryEvents, ZMQ.Poller.POLLIN);
				readers.add(this::memoryEvent);
				for (SparseDevice device : devices) {
					poller.register(device.getSocket(), ZMQ.Poller.POLLIN);
					readers.add(() -> device.getRequests().answer(device.getSocket(), this.logParameters.contains(LOG_REQUESTS)));
				}
				this.socketsChanged = false;
			}
			poller.poll(Math.max(1, Math.min(50, nextHello - System.currentTimeMillis())));
			for (int i = 0; i < readers.size(); i++) {
				if (poller.pollin(i))
					readers.get(i).run();
			}
			if (this.standardStarted && System.currentTimeMillis() >= nextHello) {
				publish(HelloEvent.getDefaultInstance());
				publishData("", 0, HelloDataEvent.getDefaultInstance());
				nextHello = System.currentTimeMillis() + HELLO_MS;
			}
		}
		publish(ServerStoppingEvent.getDefaultInstance());
		this.registry.remove();
		this.memories.close();
		this.devices.values().forEach(d -> d.getSocket().close());
		Arrays.asList(this.main, this.events, this.data, this.memoryEvents).forEach(ZMQ.Socket::close);
		this.closing.forEach(ZMQ.Socket::close);
		this.context.term();
	}

	/**
	 * A client subscribed to the server events. For the first one the standard devices start after
	 * the first HelloEvent, as the client's wait for it drops other events: it hears each device
	 * registered, then initialized, so it lists them and restores their saved configurations.
	 */
	private void subscribed() {
		byte[] subscription = this.events.recv(0);
		if (!this.standardStarted && subscription.length > 0 && subscription[0] == 1) {
			this.standardStarted = true;
			publish(HelloEvent.getDefaultInstance());
			this.applications.startStandard();
		}
	}

	/** A client wrote to a shared memory: store the generation and tell the server's listeners. */
	private void memoryEvent() {
		List<byte[]> frames = new ArrayList<>();
		do {
			frames.add(this.memoryEvents.recv(0));
		} while (this.memoryEvents.hasReceiveMore());
		try {
			SharedMemoryModifiedEvent event = SharedMemoryModifiedEvent.parseFrom(frames.get(frames.size() - 1));
			if (frames.size() == 2 && this.memories.modified(event))
				publish(event);
		} catch (InvalidProtocolBufferException e) {
			System.err.println("VDS: bad shared memory event: " + e.getMessage());
		}
	}
}
