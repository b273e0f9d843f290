package com.soldarex.vdf.core.model;

import static org.junit.jupiter.api.Assertions.*;

import com.soldarex.vdf.core.MLException;
import com.soldarex.vdf.core.VDSClient;
import com.soldarex.vdf.core.VDSManager;
import com.soldarex.vdf.core.comms.MessageUtils;
import com.soldarex.vdf.core.comms.Timeout;
import com.soldarex.vdf.stubs.vds.Peripheral;
import com.soldarex.vdf.stubs.vds.VDServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import ml.cfg.ConfigurationSettings.Variant.ValueCase;
import ml.sd.Peripherals.IsValidPeripheralActionMapping;
import ml.sd.Peripherals.IsValidPeripheralActionMapping.Result;
import ml.sd.SparseDeviceRequests.DeviceConfigurationData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Peripheral action models, bindings, their validation and schemes against the stand-in server. */
class PeripheralActionTest {
	private static final String KEYS = Peripheral.KEY_MOUSE;
	private static final String PAD = Peripheral.GAMEPAD;
	private static VDServer server;
	private static VDSClient client;

	@BeforeAll
	static void connect() throws MLException {
		server = VDServer.start(VDServer.DEFAULT_PORT);
		client = VDSManager.instance().getVDSClient();
		client.reconnect(Timeout.seconds(5));
		VDSManager.instance().refreshSparseDevices();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void aKeyBoundToAnActionIsReadBackAndValidatesFurtherMappings() throws MLException {
		PeripheralActionModel model = client.getPeripheralActionModel(KEYS, false);
		assertArrayEquals(new String[] { "PeripheralActions-Buttons", "PeripheralActions-Camera", "PeripheralActions-Movement" }, model.getCategories());
		assertEquals(2, model.getActionsForCategory("PeripheralActions-Camera").length);
		assertEquals("PeripheralActions-Camera/Look", client.getPeripheralActionModel(KEYS, true).getAction("Action-LookVertical").getCategory());
		// it starts with the bindings of its predefined configuration
		PeripheralActionConfiguration live = new PeripheralActionConfiguration(KEYS, model);
		live.parseFrom(client.getDeviceConfigurations(KEYS, null));
		assertEquals("KeyCode-W", live.getBindingsForAction(model.getAction("Action-MoveForward"))[0].getInput());
		assertEquals("MouseMove-DeltaX", live.getBindingsForAction(model.getAction("Action-LookHorizontal"))[0].getInput());
		bind(KEYS, "Action-MoveForward", "Shift-KeyCode-W");
		live = new PeripheralActionConfiguration(KEYS, model);
		live.parseFrom(client.getDeviceConfigurations(KEYS, null));
		assertEquals("Shift-KeyCode-W", live.getBindingsForAction(model.getAction("Action-MoveForward"))[0].getInput());
		assertEquals(8, live.getFlatActionBindings(true).length);

		assertEquals(Result.AlreadyMapped, valid(KEYS, "MoveBackward", "Shift-KeyCode-W"));
		assertEquals(Result.ActionTypeMismatch, valid(KEYS, "LookHorizontal", "KeyCode-F1"));
		assertEquals(Result.InvalidInput, valid(PAD, "Trigger", "Button-8"));
		assertEquals(Result.InvalidFrontendAction, valid(PAD, "Fly", "Button-0"));
		client.removeDeviceConfigurations(KEYS, List.of("Action-MoveForward"), null);
	}

	@Test
	void aSavedSchemeIsLoadedAndAppliedToThePeripherals(@TempDir Path dir) throws MLException {
		String file = dir.resolve("scheme.json").toString();
		bind(KEYS, "Action-Trigger", "KeyCode-Enter");
		bind(PAD, "Action-Trigger", "Button-5");
		PeripheralActionManager manager = PeripheralActionManager.instance();
		manager.saveActionScheme(file);
		unbindTrigger();
		assertEquals(Result.Successful, valid(PAD, "Trigger", "Button-5"));
		manager.loadActionScheme(file);
		assertEquals(List.of("Peripheral - Gamepad"), manager.getSchemesForController());
		manager.applyCurrentScheme();
		assertEquals(Result.AlreadyMapped, valid(KEYS, "Bumper", "KeyCode-Enter"));
		assertEquals(Result.AlreadyMapped, valid(PAD, "Bumper", "Button-5"));
		assertThrows(MLException.class, () -> manager.loadActionScheme(dir.resolve("none.json").toString()));
		unbindTrigger();
	}

	@Test
	void aSchemeLoadedAgainForAnotherOSIsNeitherOfferedNorApplied(@TempDir Path dir) throws Exception {
		String file = dir.resolve("scheme.json").toString();
		PeripheralActionManager manager = PeripheralActionManager.instance();
		manager.saveActionScheme(file);
		manager.loadActionScheme(file);
		assertEquals(List.of("Peripheral - Gamepad"), manager.getSchemesForController());
		// the gamepad's scheme again, for another OS
		PeripheralActionModel model = client.getPeripheralActionModel(PAD, false);
		PeripheralActionBinding trigger = new PeripheralActionBinding(new PeripheralActionConfiguration(PAD, model), model.getAction("Action-Trigger"));
		trigger.setInput("Button-5");
		DeviceConfigurationData otherOS = DeviceConfigurationData.newBuilder().setDeviceName(PAD).setDeviceLabel("Peripheral - Gamepad")
				.addSettings(new DeviceProperty("OS", ValueCase.STR, "OtherOS").toProtoBufConfigurationSetting()).addSettings(trigger.createConfigurationSetting()).build();
		Path other = Files.writeString(dir.resolve("other.json"), client.serializeMultiDeviceConfiguration(List.of(otherOS)));
		manager.loadActionScheme(other.toString());
		assertEquals(List.of(), manager.getSchemesForController());
		manager.applySchemeToDevice(PAD, "Peripheral - Gamepad");
		assertEquals(Result.Successful, valid(PAD, "Bumper", "Button-5"));
	}

	private static void bind(String device, String action, String input) throws MLException {
		PeripheralActionModel model = client.getPeripheralActionModel(device, false);
		PeripheralActionBinding binding = new PeripheralActionBinding(new PeripheralActionConfiguration(device, model), model.getAction(action));
		binding.setInput(input);
		client.setDeviceConfigurations(device, List.of(binding.createConfigurationSetting()), null);
	}

	private static void unbindTrigger() throws MLException {
		for (String device : List.of(KEYS, PAD))
			client.removeDeviceConfigurations(device, List.of("Action-Trigger"), null);
	}

	private static Result valid(String device, String action, String input) {
		IsValidPeripheralActionMapping.Reply.Builder reply = IsValidPeripheralActionMapping.Reply.newBuilder();
		assertTrue(MessageUtils.sendReceive(client.getSparseDeviceRequestReply(device),
				IsValidPeripheralActionMapping.newBuilder().setActionName(action).setInputName(input).build(), reply, Timeout.seconds(5)));
		return reply.getResult();
	}
}
