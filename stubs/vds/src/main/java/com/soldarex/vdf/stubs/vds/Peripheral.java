/*
 * Stand-in for the peripheral sparse devices of the Virtual Device Server (VDS): the key/mouse
 * device and the game controllers, with the requests of ml.sd.Peripherals. Every peripheral offers
 * the same frontend actions, grouped in action sets by category ("PeripheralActions-..."): an action
 * is the hidden property "Action-<name>" of type keyOrButton or analogInput, and its setting, present
 * only while the action is bound, is a named map list of {Input, Sensitivity}. Key/mouse inputs are
 * "KeyCode-<key>" (a ml.sd.KeyCodes name, or the character of a printable key), "MouseButton-<1..3>"
 * and "MouseMove-<Delta|ScrollWheel><X|Y>", with modifier tags ("Shift-", ...) anywhere; a
 * controller's are "Button-<n>" and "Axis-<n>". Keys and buttons drive keyOrButton actions, mouse
 * moves and axes analogInput ones. Inputs of the physical device reach the server through input().
 * A peripheral starts with the bindings of its predefined configuration (the file that
 * GetControllerConfigurationManifests names for its label).
 */
package com.soldarex.vdf.stubs.vds;

import com.soldarex.vdf.core.model.SparseDeviceType;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ml.cfg.ConfigurationSettings.ConfigurationProperty;
import ml.cfg.ConfigurationSettings.ConfigurationSetting;
import ml.cfg.ConfigurationSettings.NamedMap;
import ml.cfg.ConfigurationSettings.NamedMapList;
import ml.cfg.ConfigurationSettings.Variant;
import ml.sd.KeyCodes.KeyCode;
import ml.sd.Peripherals.BeginScanningPeripheralInput;
import ml.sd.Peripherals.ControllerConfigurationPair;
import ml.sd.Peripherals.GetControllerConfigurationManifests;
import ml.sd.Peripherals.GetLastScannedPeripheralInput;
import ml.sd.Peripherals.GetPeripheralActionSets;
import ml.sd.Peripherals.IsValidPeripheralActionMapping;
import ml.sd.Peripherals.IsValidPeripheralActionMapping.Result;
import ml.sd.Peripherals.PeripheralActionSet;
import ml.sd.Peripherals.StopScanningPeripheralInput;

/**
 * A peripheral sparse device. IsValidPeripheralActionMapping answers, in this order,
 * InvalidFrontendAction (no such action), InvalidInput (no such input on this device),
 * ActionTypeMismatch, AlreadyMapped (an action of this device is bound to the input) or
 * Successful; the stand-in creates no action objects, so it never answers ActionCreationFailed.
 */
public class Peripheral extends SparseDevice {
	public static final String KEY_MOUSE = "PeripheralKeyMouseSparseDevice";
	public static final String GAMEPAD = "PeripheralGamepadSparseDevice";
	private static final String ACTION_PREFIX = "Action-";
	private static final String KEY_OR_BUTTON = "keyOrButton";
	private static final String ANALOG = "analogInput";
	/** Category path and label. */
	private static final String[][] CATEGORIES = { { "PeripheralActions-Movement", "Movement" }, { "PeripheralActions-Camera", "Camera" },
			{ "PeripheralActions-Camera/Look", "Look" }, { "PeripheralActions-Buttons", "Buttons" } };
	/** Action set: name, category path, action type, then its actions without the prefix. */
	private static final String[][] ACTION_SETS = { { "Walk", "PeripheralActions-Movement", KEY_OR_BUTTON, "MoveForward", "MoveBackward", "MoveLeft", "MoveRight" },
			{ "Look", "PeripheralActions-Camera/Look", ANALOG, "LookHorizontal", "LookVertical" },
			{ "Select", "PeripheralActions-Buttons", KEY_OR_BUTTON, "Trigger", "Bumper" } };
	/** The predefined configurations of the supported peripherals (ConfigJson files): label and path in the data folder. */
	private static final String[][] MANIFESTS = { { "Peripheral - Key/Mouse", "PeripheralConfigurations/KeyMouse.json" },
			{ "Peripheral - Gamepad", "PeripheralConfigurations/Gamepad.json" }, { "Peripheral - Joystick", "PeripheralConfigurations/Joystick.json" } };
	/** The data folder, the stand-in SDK's, from this build's classes (stubs/vds/target/classes). */
	private static final String DATA = "../../../sdk/VirtualDevice/data";
	private static final Pattern MODIFIER = Pattern.compile("(Shift|Ctrl|Alt|Super)-");
	private static final Pattern CONTROLLER_INPUT = Pattern.compile("(Button|Axis)-(\\d+)");

	private final Map<String, String> actionTypes = new LinkedHashMap<>();
	/** A controller's number of buttons and axes; negative for the key/mouse device. */
	private final int buttons;
	private final int axes;
	private boolean scanning;
	private String lastScanned = "";

	/** A peripheral with the actions; buttons and axes are a controller's, negative for key/mouse. */
	public Peripheral(String name, String label, int buttons, int axes) {
		super(name, label, SparseDeviceType.Peripheral, "Peripheral");
		this.buttons = buttons;
		this.axes = axes;
		for (String[] category : CATEGORIES)
			category(category[0], category[1]);
		GetPeripheralActionSets.Reply.Builder sets = GetPeripheralActionSets.Reply.newBuilder();
		for (String[] set : ACTION_SETS) {
			PeripheralActionSet.Builder actionSet = sets.addActionSetsBuilder().setName(set[0]).setLabel(set[0]).setDescription("").setCategory(set[1]);
			for (String action : Arrays.asList(set).subList(3, set.length)) {
				actionSet.addActions(ACTION_PREFIX + action);
				this.actionTypes.put(ACTION_PREFIX + action, set[2]);
				property(ConfigurationProperty.newBuilder().setName(ACTION_PREFIX + action).setType(set[2]).setLabel(action).setDescription("")
						.setIconPath("").setDefault(Variant.newBuilder().setNamedMapList(NamedMapList.getDefaultInstance())).setReadOnly(false)
						.setTransient(false).setUserVisible(false).build(), null, set[1]);
				unset(ACTION_PREFIX + action);
			}
		}
		GetControllerConfigurationManifests.Reply.Builder manifests = GetControllerConfigurationManifests.Reply.newBuilder();
		for (String[] manifest : MANIFESTS) {
			manifests.addConfigurationPairs(ControllerConfigurationPair.newBuilder().setDeviceLabel(manifest[0]).setManifestPath(manifest[1]));
			if (manifest[0].equals(label))
				predefined(manifest[1]);
		}

		getRequests().on(GetPeripheralActionSets.getDefaultInstance(), request -> sets.build());
		getRequests().on(GetControllerConfigurationManifests.getDefaultInstance(), request -> manifests.build());
		getRequests().on(IsValidPeripheralActionMapping.getDefaultInstance(),
				request -> IsValidPeripheralActionMapping.Reply.newBuilder().setResult(check(request.getActionName(), request.getInputName())).build());
		getRequests().on(BeginScanningPeripheralInput.getDefaultInstance(), request -> {
			this.scanning = true;
			this.lastScanned = "";
			return BeginScanningPeripheralInput.Reply.getDefaultInstance();
		});
		getRequests().on(GetLastScannedPeripheralInput.getDefaultInstance(),
				request -> GetLastScannedPeripheralInput.Reply.newBuilder().setLastScannedInput(this.lastScanned).build());
		getRequests().on(StopScanningPeripheralInput.getDefaultInstance(), request -> {
			this.scanning = false;
			return StopScanningPeripheralInput.Reply.getDefaultInstance();
		});
	}

	/** Starts with the bindings of the predefined configuration at path in the data folder. */
	private void predefined(String path) {
		try {
			Path data = Path.of(Peripheral.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve(DATA);
			ConfigJson.read(Files.readString(data.resolve(path))).getSettingsList().forEach(setting -> setValue(setting.getName(), setting.getValue()));
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException(getName() + ": cannot read its predefined configuration " + path, e);
		}
	}

	/** An input of the physical device (run on the server thread): while scanning it is the last scanned input. */
	public void input(String name) {
		if (this.scanning && inputType(name) != null)
			this.lastScanned = name;
	}

	private Result check(String action, String input) {
		String actionType = this.actionTypes.get(ACTION_PREFIX + action);
		String inputType = inputType(input);
		if (actionType == null)
			return Result.InvalidFrontendAction;
		if (inputType == null)
			return Result.InvalidInput;
		if (!inputType.equals(actionType))
			return Result.ActionTypeMismatch;
		for (ConfigurationSetting setting : settings()) {
			if (setting.getName().startsWith(ACTION_PREFIX) && setting.getValue().getNamedMapList().getValueList().stream().anyMatch(binding -> bound(binding, input)))
				return Result.AlreadyMapped;
		}
		return Result.Successful;
	}

	private static boolean bound(NamedMap binding, String input) {
		return binding.getMapList().stream().anyMatch(entry -> entry.getKey().equals("Input") && entry.getValue().getStr().equals(input));
	}

	/** The type of action the input can drive, or null if this device has no such input. */
	private String inputType(String input) {
		if (this.buttons < 0) {
			String plain = MODIFIER.matcher(input).replaceAll("");
			if (plain.startsWith("KeyCode-"))
				return isKey(plain.substring("KeyCode-".length())) ? KEY_OR_BUTTON : null;
			if (plain.matches("MouseButton-[123]"))
				return KEY_OR_BUTTON;
			return plain.matches("MouseMove-(Delta|ScrollWheel)[XY]") ? ANALOG : null;
		}
		Matcher m = CONTROLLER_INPUT.matcher(input);
		if (!m.matches())
			return null;
		boolean button = m.group(1).equals("Button");
		return Integer.parseInt(m.group(2)) >= (button ? this.buttons : this.axes) ? null : button ? KEY_OR_BUTTON : ANALOG;
	}

	private static boolean isKey(String key) {
		if (key.length() == 1)
			return KeyCode.forNumber(key.charAt(0)) != null;
		return Arrays.stream(KeyCode.values()).anyMatch(code -> code.name().equals("KeyCode_" + key));
	}
}
