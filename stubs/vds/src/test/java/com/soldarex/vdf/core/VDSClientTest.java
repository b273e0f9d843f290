package com.soldarex.vdf.core;

import static org.junit.jupiter.api.Assertions.*;

import com.soldarex.vdf.core.comms.MessageUtils;
import com.soldarex.vdf.core.comms.Timeout;
import com.soldarex.vdf.core.model.ASparseDevice;
import com.soldarex.vdf.core.model.DeviceProperty;
import com.soldarex.vdf.core.model.EnumDeviceProperty;
import com.soldarex.vdf.core.model.SparseDeviceType;
import com.soldarex.vdf.core.vdsIntf.SharedMemory;
import com.soldarex.vdf.core.vdsIntf.SharedMemoryFactory;
import com.soldarex.vdf.core.vdsIntf.SharedMemoryType;
import com.soldarex.vdf.stubs.vds.SparseDevice;
import com.soldarex.vdf.stubs.vds.VDServer;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import ml.cfg.ConfigurationSettings.ConfigurationSetting;
import ml.cfg.ConfigurationSettings.Variant.ValueCase;
import ml.sd.SparseDeviceEvents.ConfigurationChangedEvent;
import ml.vds.VDSRequests.GetServerEventAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VDSClient, VDSManager and VDSSession against the stand-in server, started in this process. */
class VDSClientTest {
	private static final String HEAD = "MockML1HeadposeSparseDevice";
	private static final String EYE = "MockML1EyeTrackingSparseDevice";
	private static VDServer server;
	private static VDSClient client;
	private static VDSSession session;
	private static Map<String, ConfigurationChangedEvent> lastChange = new ConcurrentHashMap<>();

	@BeforeAll
	static void connect() throws MLException {
		server = VDServer.start(VDServer.DEFAULT_PORT);
		client = VDSManager.instance().getVDSClient();
		session = VDSManager.instance().getSession();
		client.reconnect(Timeout.seconds(5));
		VDSManager.instance().refreshSparseDevices();
		session.addSparseDeviceEventHandler(ConfigurationChangedEvent.class, lastChange::put);
	}

	@AfterAll
	static void stop() {
		server.close();
		assertEquals(VDSState.NOT_RUNNING, client.checkServerState());
	}

	@Test
	void connectsAndListsTheSparseDevices() throws MLException {
		assertTrue(client.isConnected());
		assertEquals(VDSState.RUNNING, client.checkServerState());
		assertEquals(7, client.getServerVersion());
		assertEquals(SparseDeviceType.Headpose, device(HEAD).getDescriptor().getType());
		assertEquals(SparseDeviceType.Peripheral, device(SparseDeviceConstants.SPARSE_DEVICE_PERIPHERAL_KEY_MOUSE).getDescriptor().getType());
		assertEquals(5, session.getSparseDevicesPerApp().get("MockML1").size());
		assertNotNull(session.getSparseDeviceRequestReplyAddresses().get(HEAD));
	}

	@Test
	void readsTheSchemaAndTheProperties() {
		SparseDevicePropertySchema schema = client.getSparseDevicePropertySchema(HEAD);
		assertEquals("vec3", schema.getTypes().get("position").getType());
		assertTrue(schema.getEnums().get("MLHeadTrackingError").getValueList().contains("MLHeadTrackingError_LowLight"));
		List<DeviceProperty> properties = client.getSparseDeviceProperties(HEAD);
		assertEquals(1f, property(properties, "confidence").getValue());
		assertEquals(List.of(0f, 0f, 0f), property(properties, "orientation").getValue());
		assertInstanceOf(EnumDeviceProperty.class, property(properties, "mode"));
	}

	@Test
	void setsAPropertyAndSeesTheNewValueAndTheChangedEvent() throws MLException {
		client.setDeviceProperties(HEAD, new DeviceProperty[] { new DeviceProperty("confidence", ValueCase.FLOATING, 0.25f) });
		waitFor(() -> changed(HEAD, "confidence", 0.25f));
		assertEquals(0.25f, property(client.getSparseDeviceProperties(HEAD), "confidence").getValue());
		client.resetDeviceConfigurations(HEAD, List.of("confidence"), null);
		waitFor(() -> changed(HEAD, "confidence", 1f));
		assertEquals(1f, property(client.getSparseDeviceProperties(HEAD), "confidence").getValue());
		assertThrows(MLException.class, () -> client.setDeviceProperties(HEAD, new DeviceProperty[] { new DeviceProperty("confidence", ValueCase.STR, "high") }));
		assertThrows(MLException.class, () -> client.setDeviceProperties(HEAD, new DeviceProperty[] { new DeviceProperty("speed", ValueCase.FLOATING, 1f) }));
		assertThrows(MLException.class, () -> client.resetDeviceConfigurations(HEAD, List.of("speed"), null));
	}

	@Test
	void savesAConfigurationFileAndLoadsItBack(@TempDir Path dir) throws MLException {
		String file = dir.resolve("eye.json").toString();
		client.setDeviceProperties(EYE, new DeviceProperty[] { new DeviceProperty("left_blink", ValueCase.BOOLEAN, true) });
		waitFor(() -> changed(EYE, "left_blink", true));
		client.saveDeviceConfigurationFile(EYE, file);
		client.resetDeviceConfigurations(EYE, List.of(), null);
		waitFor(() -> changed(EYE, "left_blink", false));
		assertEquals(false, property(client.getSparseDeviceProperties(EYE), "left_blink").getValue());
		List<ConfigurationSetting> loaded = client.loadDeviceConfigurationFile(EYE, file);
		client.setDeviceConfigurations(EYE, loaded, null);
		waitFor(() -> changed(EYE, "left_blink", true));
		assertEquals(true, property(client.getSparseDeviceProperties(EYE), "left_blink").getValue());
		assertThrows(MLException.class, () -> client.deserializeDeviceConfiguration(EYE, "{\"settings\": 1}"));
	}

	@Test
	void anUnknownDeviceGivesTheClientsError() {
		MLException e = assertThrows(MLException.class, () -> client.getDeviceInfo("NoSuchSparseDevice", null));
		assertTrue(e.getMessage().contains("NoSuchSparseDevice"));
		assertNull(client.getSparseDeviceRequestReplyAddress("NoSuchSparseDevice"));
		assertThrows(MLException.class, () -> client.getDeviceConfigurations("NoSuchSparseDevice", null));
	}

	/** A line of the registry that can't be read hides no running server */
	@Test
	void aBadRegistryLineHidesNoServer() {
		SharedMemory registry = SharedMemoryFactory.make("MLVDSRegistry.memory", 1024, SharedMemoryType.FILE);
		assertTrue(registry.open());
		ByteBuffer buffer = registry.attach(SharedMemory.Access.ReadWrite);
		int end = 0;
		while (buffer.get(end) != 0)
			end++;
		byte[] lines = new byte[end];
		buffer.get(0, lines);
		byte[] bad = "no server here\n".getBytes();
		buffer.put(0, bad).put(bad.length, lines).put(bad.length + end, (byte) 0);
		try {
			assertEquals(VDSState.RUNNING, client.checkServerState());
		} finally {
			buffer.put(0, lines).put(end, (byte) 0);
			registry.detach();
		}
	}

	@Test
	void aConnectThatHearsNoHelloEventTimesOut() throws Exception {
		GetServerEventAddress.Reply.Builder events = GetServerEventAddress.Reply.newBuilder();
		assertTrue(MessageUtils.sendReceive(client.getServerRequestReplyPipe(), GetServerEventAddress.getDefaultInstance(), events, Timeout.seconds(5)));
		int silent;
		try (ServerSocket socket = new ServerSocket(0)) {
			silent = socket.getLocalPort();
		}
		answerEventAddress("tcp://localhost:" + silent);
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(MLException.class, () -> client.reconnect(Timeout.seconds(2))));
			assertFalse(client.isConnected());
		} finally {
			answerEventAddress(events.getAddress());
			client.reconnect(Timeout.seconds(5));
			VDSManager.instance().refreshSparseDevices();
		}
	}

	/** Has the server answer GetServerEventAddress with that address from its next request on */
	private static void answerEventAddress(String address) {
		CompletableFuture<Void> done = new CompletableFuture<>();
		server.execute(() -> {
			server.getRequests().on(GetServerEventAddress.getDefaultInstance(), r -> GetServerEventAddress.Reply.newBuilder().setAddress(address).build());
			done.complete(null);
		});
		done.join();
	}

	@Test
	void devicesThatComeAndGoReachTheSession() {
		String name = "MockML1AudioSparseDevice";
		server.execute(() -> server.addDevice(new SparseDevice(name, "Audio", SparseDeviceType.Audio, "MockML1")));
		waitFor(() -> device(name) != null && session.getSparseDeviceRequestReplyAddresses().get(name) != null);
		server.execute(() -> server.removeDevice(name));
		waitFor(() -> device(name) == null);
	}

	private static ASparseDevice device(String name) {
		try {
			return session.getSparseDevices().stream().filter(d -> d.getDescriptor().getName().equals(name)).findFirst().orElse(null);
		} catch (ConcurrentModificationException e) {
			// the session's event thread changed the list meanwhile: look again
			return device(name);
		}
	}

	private static DeviceProperty property(List<DeviceProperty> properties, String name) {
		return properties.stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
	}

	/** Whether the last ConfigurationChangedEvent of the device carries that value. */
	private static boolean changed(String device, String name, Object value) {
		ConfigurationChangedEvent event = lastChange.get(device);
		return event != null && event.getSettingsList().stream()
				.anyMatch(s -> s.getName().equals(name) && Objects.equals(value, DeviceProperty.getVariantValue(s.getValue())));
	}

	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}
}
