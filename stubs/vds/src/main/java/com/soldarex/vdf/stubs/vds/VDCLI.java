/*
 * Stand-in for the SDK's VDCLI tool, which starts and stops the Virtual Device Server (VDS) and
 * lists and changes its channels, device applications and physical device connection, as
 * launcher/VDCLIAccessor and VDSManager call it (run by the SDK's bin/VDCLI script). Options come
 * in any order; unknown ones (log parameters such as -V1) are ignored. What it lists is the stand-in
 * server's state, asked for with the server's requests (vdcli.VDCLIRequests, ml.vds.GetDeviceInfo).
 * Exit code 0 on success, else 1 with the reason on stderr.
 */
package com.soldarex.vdf.stubs.vds;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.soldarex.vdf.core.comms.MessageAddress;
import com.soldarex.vdf.core.comms.ServerDescriptor;
import com.soldarex.vdf.core.comms.ServerRegistry;
import com.soldarex.vdf.core.comms.Timeout;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import ml.vds.VDSRequests;
import ml.vds.VDSRequests.DeviceInfo;
import ml.vds.VDSRequests.GetDeviceInfo;
import vdcli.VDCLIRequests.Application;
import vdcli.VDCLIRequests.Channel;
import vdcli.VDCLIRequests.ConnectDevice;
import vdcli.VDCLIRequests.DisconnectDevice;
import vdcli.VDCLIRequests.GetChannelMapping;
import vdcli.VDCLIRequests.LaunchApplication;
import vdcli.VDCLIRequests.ListApplications;
import vdcli.VDCLIRequests.ListChannels;
import vdcli.VDCLIRequests.MapChannels;
import vdcli.VDCLIRequests.MapDevices;
import vdcli.VDCLIRequests.Mapping;

import org.zeromq.ZMQ;

/**
 * One run of the tool. Options: -s start (detached, output to the log file), -k stop, -r restart;
 * -c channels; -q DEVICE a device's channels; -l the mapping table; -M/-U CHANNEL DEVICE... map and
 * unmap, printing the table; -O and -Q available and active device applications; -R/-Rn APP [LABEL]
 * launch; --unmap-device/--map-device DEVICE... all channels of devices; -L FILE load a channel map
 * (JSON: channel to device or devices); --list-logs the log files, oldest first; --device ID with
 * --connect PORT (only while mldb shows the device running the ZI server) or --disconnect; --logfile F
 * the log file of a server it starts.
 */
public final class VDCLI {
	private static final String ADDRESS = "tcp://localhost:" + VDServer.DEFAULT_PORT;
	private static final int START_MS = 8000;

	static {
		System.loadLibrary("vdsIntf");
	}

	/** Bad input or a failed request: the message goes to stderr. */
	private static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;

		Failure(String message) {
			super(message);
		}
	}

	/** Each option with the arguments up to the next option. */
	private final Map<String, List<String>> options = new HashMap<>();
	private final StringBuilder out = new StringBuilder();

	private VDCLI(String[] args) {
		List<String> values = new ArrayList<>();
		for (String arg : args) {
			if (arg.startsWith("-"))
				this.options.put(arg, values = new ArrayList<>());
			else
				values.add(arg);
		}
	}

	public static void main(String[] args) {
		VDCLI cli = new VDCLI(args);
		try {
			cli.run();
			System.out.print(cli.out);
			System.exit(0);
		} catch (Failure e) {
			System.out.print(cli.out);
			System.err.println("VDCLI: " + e.getMessage());
			System.exit(1);
		}
	}

	private boolean has(String option) {
		return this.options.containsKey(option);
	}

	/** The arguments of the option: at least min of them, and pairs when pairs is set. */
	private List<String> args(String option, int min, boolean pairs) throws Failure {
		List<String> values = this.options.get(option);
		if (values.size() < min || pairs && values.size() % 2 != 0)
			throw new Failure(option + " takes " + (pairs ? "channel and device pairs" : min > 1 ? min + " arguments" : "an argument"));
		return values;
	}

	private void run() throws Failure {
		if (has("-k") || has("-r"))
			stop();
		if (has("-s") || has("-r"))
			start(has("--logfile") ? args("--logfile", 1, false).get(0) : null);
		if (has("--list-logs"))
			listLogs();
		if (has("--device"))
			connection(args("--device", 1, false).get(0));
		String launch = has("-Rn") ? "-Rn" : has("-R") ? "-R" : null;
		if (launch != null) {
			List<String> app = args(launch, 1, false);
			String label = ask(LaunchApplication.newBuilder().setName(app.get(0)).setLabel(app.size() > 1 ? app.get(1) : "").build(),
					LaunchApplication.Reply.getDefaultInstance()).getLabel();
			this.out.append("Launched ").append(app.get(0)).append(" as ").append(label).append('\n');
		}
		if (has("--unmap-device") || has("--map-device")) {
			ask(MapDevices.newBuilder().addAllUnmap(has("--unmap-device") ? args("--unmap-device", 1, false) : List.of())
					.addAllMap(has("--map-device") ? args("--map-device", 1, false) : List.of()).build(), MapDevices.Reply.getDefaultInstance());
		}
		if (has("-L"))
			mapping(ask(channelMap(args("-L", 1, false).get(0)), GetChannelMapping.Reply.getDefaultInstance()));
		for (String map : List.of("-M", "-U")) {
			if (has(map))
				mapping(ask(MapChannels.newBuilder().setUnmap(map.equals("-U")).addAllMappings(pairs(args(map, 2, true))).build(),
						GetChannelMapping.Reply.getDefaultInstance()));
		}
		if (has("-l") && !has("-M") && !has("-U"))
			mapping(ask(GetChannelMapping.getDefaultInstance(), GetChannelMapping.Reply.getDefaultInstance()));
		if (has("-c")) {
			this.out.append("Name,Label,Type\n");
			for (Channel channel : ask(ListChannels.getDefaultInstance(), ListChannels.Reply.getDefaultInstance()).getChannelsList())
				this.out.append(csv(channel.getName(), channel.getLabel(), channel.getType()));
		}
		if (has("-q")) {
			DeviceInfo device = ask(GetDeviceInfo.newBuilder().setDevice(args("-q", 1, false).get(0)).build(),
					GetDeviceInfo.Reply.getDefaultInstance()).getDevice();
			this.out.append("Producers:\n");
			device.getProducerChannelsList().forEach(channel -> this.out.append(channel).append('\n'));
			this.out.append("Observers:\n");
			device.getObserverChannelsList().forEach(channel -> this.out.append(channel).append('\n'));
		}
		if (has("-O")) {
			this.out.append("Available device applications\nName\n");
			applications(false).forEach(app -> this.out.append(csv(app.getName())));
		}
		if (has("-Q")) {
			this.out.append("Active device applications\n--------------------------\nLabel,Name\n");
			applications(true).forEach(app -> this.out.append(csv(app.getLabel(), app.getName())));
		}
	}

	/** Starts the server as a process of its own whose output goes to the log file, and waits for its registry line. */
	private void start(String logfile) throws Failure {
		ProcessHandle running = server();
		if (running != null) {
			this.out.append("VDS is running already (pid ").append(running.pid()).append(")\n");
			return;
		}
		File log = logfile != null ? new File(logfile) : logFolder().resolve("logfile-"
				+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")) + ".txt").toFile();
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
				VDServer.class.getName()));
		if (logfile != null)
			command.addAll(List.of("--logfile", logfile));
		Process process;
		try {
			log.getAbsoluteFile().getParentFile().mkdirs();
			process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.appendTo(log)).start();
			process.getOutputStream().close();
		} catch (IOException e) {
			throw new Failure("cannot start the VDS: " + e.getMessage());
		}
		long deadline = System.currentTimeMillis() + START_MS;
		while ((running = server()) == null || running.pid() != process.pid()) {
			if (!process.isAlive())
				throw new Failure("the VDS exited with code " + process.exitValue() + ", see " + log);
			if (System.currentTimeMillis() > deadline) {
				process.destroy();
				throw new Failure("the VDS did not start in " + START_MS + " ms, see " + log);
			}
			sleep(100);
		}
		this.out.append("VDS started (pid ").append(process.pid()).append("), log ").append(log).append('\n');
	}

	/** Stops the server; one that does not end on SIGTERM is killed and its registry line removed. */
	private void stop() throws Failure {
		ProcessHandle running = server();
		if (running == null) {
			this.out.append("VDS is not running\n");
			return;
		}
		running.destroy();
		try {
			running.onExit().get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			running.destroyForcibly();
			sleep(500);
			new Registry(ADDRESS).remove();
		}
		this.out.append("VDS stopped\n");
	}

	/** The running server's process, or null. */
	private static ProcessHandle server() {
		ServerDescriptor server = ServerRegistry.instance().findServer(MessageAddress.fromString(ADDRESS), 0, Timeout.seconds(2));
		return server == null ? null : ProcessHandle.of(server.getPid()).filter(ProcessHandle::isAlive).orElse(null);
	}

	/** The server's default log folder: mlvds in the user's configuration folder. */
	private static Path logFolder() {
		String config = System.getenv("XDG_CONFIG_HOME");
		return (config != null && !config.isEmpty() ? Path.of(config) : Path.of(System.getProperty("user.home"), ".config")).resolve("mlvds");
	}

	/** The log files of the default folder, oldest first (their names carry the start time). */
	private void listLogs() throws Failure {
		if (!Files.isDirectory(logFolder()))
			return;
		try (Stream<Path> files = Files.list(logFolder())) {
			files.filter(f -> f.getFileName().toString().matches("logfile.*\\.txt")).sorted()
					.forEach(f -> this.out.append(f.toAbsolutePath()).append('\n'));
		} catch (IOException e) {
			throw new Failure("cannot list " + logFolder() + ": " + e.getMessage());
		}
	}

	/** --connect PORT or --disconnect for the physical device. */
	private void connection(String device) throws Failure {
		if (has("--connect")) {
			String port = args("--connect", 1, false).get(0);
			if (!port.matches("\\d{1,5}"))
				throw new Failure("--connect takes a port, not " + port);
			if (!ziServerRuns(device))
				throw new Failure("no ZI server runs on " + device);
			ask(ConnectDevice.newBuilder().setDevice(device).setPort(Integer.parseInt(port)).build(), ConnectDevice.Reply.getDefaultInstance());
			this.out.append("Connected to ").append(device).append('\n');
		} else if (has("--disconnect")) {
			ask(DisconnectDevice.newBuilder().setDevice(device).build(), DisconnectDevice.Reply.getDefaultInstance());
			this.out.append("Disconnected from ").append(device).append('\n');
		} else {
			throw new Failure("--device takes --connect PORT or --disconnect");
		}
	}

	/** Whether the device's process list ("mldb -s DEVICE ps", mldb found on the PATH) shows the ZI server package. */
	private static boolean ziServerRuns(String device) throws Failure {
		try {
			Process ps = new ProcessBuilder("mldb", "-s", device, "ps").redirectError(Redirect.DISCARD).start();
			String out = new String(ps.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			return ps.waitFor() == 0 && out.contains("com.soldarex.zi_server");
		} catch (IOException | InterruptedException e) {
			throw new Failure("cannot run mldb: " + e.getMessage());
		}
	}

	/** The mapping request of a channel map file: an object of channel names to a device or a list of devices. */
	private static MapChannels channelMap(String file) throws Failure {
		MapChannels.Builder request = MapChannels.newBuilder().setReplace(true);
		try {
			for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(Files.readString(Path.of(file))).getAsJsonObject().entrySet()) {
				JsonElement devices = entry.getValue();
				for (JsonElement device : devices.isJsonArray() ? devices.getAsJsonArray().asList() : List.of(devices))
					request.addMappings(Mapping.newBuilder().setChannel(entry.getKey()).setDevice(device.getAsString()));
			}
		} catch (IOException | RuntimeException e) {
			throw new Failure("cannot read the channel map " + file + ": " + e.getMessage());
		}
		return request.build();
	}

	private static List<Mapping> pairs(List<String> args) {
		List<Mapping> pairs = new ArrayList<>();
		for (int i = 0; i < args.size(); i += 2)
			pairs.add(Mapping.newBuilder().setChannel(args.get(i)).setDevice(args.get(i + 1)).build());
		return pairs;
	}

	/** Prints the mapping table. */
	private void mapping(GetChannelMapping.Reply table) {
		this.out.append("Channel Producer Device Map\nChannel,Device\n");
		table.getProducersList().forEach(m -> this.out.append(m.getChannel()).append(',').append(m.getDevice()).append('\n'));
		this.out.append("Channel Observer Device Map\nChannel,Device\n");
		table.getObserversList().forEach(m -> this.out.append(m.getChannel()).append(',').append(m.getDevice()).append('\n'));
	}

	private List<Application> applications(boolean active) throws Failure {
		return ask(ListApplications.newBuilder().setActive(active).build(), ListApplications.Reply.getDefaultInstance()).getApplicationsList();
	}

	/** A CSV record: fields with commas or quotes are quoted. */
	private static String csv(String... fields) {
		StringBuilder line = new StringBuilder();
		for (String field : fields) {
			if (line.length() > 0)
				line.append(',');
			line.append(field.matches(".*[,\"].*") ? '"' + field.replace("\"", "\"\"") + '"' : field);
		}
		return line.append('\n').toString();
	}

	/** Sends the request to the running server; an error reply fails with its message. */
	@SuppressWarnings("unchecked")
	private static <T extends Message> T ask(Message request, T replyType) throws Failure {
		if (server() == null)
			throw new Failure("the VDS is not running");
		ZMQ.Context context = ZMQ.context(1);
		ZMQ.Socket socket = context.socket(ZMQ.REQ);
		try {
			socket.setLinger(0);
			socket.setReceiveTimeOut(5000);
			socket.connect(ADDRESS);
			socket.send("VDCLI".getBytes(StandardCharsets.UTF_8), ZMQ.SNDMORE);
			socket.send(Requests.typeName(request).getBytes(StandardCharsets.UTF_8), ZMQ.SNDMORE);
			socket.send(request.toByteArray(), 0);
			List<byte[]> frames = new ArrayList<>();
			do {
				byte[] frame = socket.recv(0);
				if (frame == null)
					throw new Failure("no reply from the VDS");
				frames.add(frame);
			} while (socket.hasReceiveMore());
			String type = frames.size() == 3 ? new String(frames.get(1), StandardCharsets.UTF_8) : "";
			if (type.endsWith("Error"))
				throw new Failure(VDSRequests.Error.parseFrom(frames.get(2)).getMessage());
			if (!type.equals(Requests.typeName(replyType)))
				throw new Failure("unexpected reply " + type + " from the VDS");
			return (T) replyType.getParserForType().parseFrom(frames.get(2));
		} catch (InvalidProtocolBufferException e) {
			throw new Failure("bad reply from the VDS: " + e.getMessage());
		} finally {
			socket.close();
			context.term();
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
