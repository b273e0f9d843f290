/*
 * Stand-in for the sparse devices the Virtual Device Server (VDS) hosts in simulator mode. Names
 * follow model.SparseDeviceType and core.SparseDeviceConstants; property ids are those that
 * com.soldarex.vdf.propertysheet's PropertiesModel names (a hand or a controller is a named map of its
 * members). Enumerations are the ml.sd protobuf enums, without their _Count sentinels.
 */
package com.soldarex.vdf.stubs.vds;

import static com.soldarex.vdf.core.model.SparseDeviceType.EyeTracking;
import static com.soldarex.vdf.core.model.SparseDeviceType.HandTracking;
import static com.soldarex.vdf.core.model.SparseDeviceType.Headpose;
import static com.soldarex.vdf.core.model.SparseDeviceType.ImageTracking;
import static com.soldarex.vdf.core.model.SparseDeviceType.Input;
import static com.soldarex.vdf.core.model.SparseDeviceType.Recorder;

import com.google.protobuf.Descriptors.EnumDescriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.soldarex.vdf.core.model.SparseDeviceType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import ml.cfg.ConfigurationSettings.ConfigurationProperty;
import ml.cfg.ConfigurationSettings.Enumeration;
import ml.cfg.ConfigurationSettings.FloatList;
import ml.cfg.ConfigurationSettings.NamedMap;
import ml.cfg.ConfigurationSettings.NamedMapFieldEntry;
import ml.cfg.ConfigurationSettings.StringList;
import ml.cfg.ConfigurationSettings.Variant;

/**
 * The device table. A property row reads "name type default category [flags]": type is boolean,
 * integer, float, string, stringList, a float list type (floatList, vec3, vec4, quat, rgb, rgba),
 * namedMap or an ml.sd enum; default "-" is empty (an enum's first value); a list is written
 * "1,2,3", a named map "member:type=value;..."; flags r read-only, t transient, h hidden.
 */
final class Devices {
	private static final String HAND = "keypose:MLHandTrackingKeyPose=KeyPose_NoPose;keypose_confidence:float=1;hand_center_normalized:vec3=0,0,0";
	private static final String CONTROLLER = "type:MLInputControllerType=MLInputControllerType_Device;dof:MLInputControllerDof=MLInputControllerDof_6;"
			+ "trigger_normalized:float=0;touch_pos_and_force:vec3=0,0,0;position:vec3=0,0,0;orientation:vec3=0,0,0;"
			+ "touchpad_gesture_state:MLInputControllerTouchpadGestureState=-;button_state_bumper:boolean=false;button_state_hometap:boolean=false;connected:boolean=";
	private static final Set<String> FLOAT_LISTS = Set.of("floatList", "vec3", "vec4", "quat", "rgb", "rgba");
	private static final List<FileDescriptor> ENUM_FILES = List.of(ml.sd.HeadTracking.getDescriptor(), ml.sd.EyeTracking.getDescriptor(),
			ml.sd.HandTracking.getDescriptor(), ml.sd.Input.getDescriptor(), ml.sd.ImageTracking.getDescriptor(), ml.sd.Gesture.getDescriptor());

	private Devices() {
	}

	static List<SparseDevice> standard() {
		return List.of(
				device("MockML1HeadposeSparseDevice", "Head Pose", Headpose, "MockML1",
						"position vec3 0,0,0 Transform",
						"orientation vec3 0,0,0 Transform",
						"confidence float 1 Tracking",
						"error MLHeadTrackingError - Tracking",
						"mode MLHeadTrackingMode - Tracking"),
				device("MockML1EyeTrackingSparseDevice", "Eye Tracking", EyeTracking, "MockML1",
						"fixation vec3 0,0,-1 Fixation",
						"fixation_confidence float 1 Fixation",
						"left_eye vec3 -0.03,0,0 Eyes",
						"right_eye vec3 0.03,0,0 Eyes",
						"left_center_confidence float 1 Eyes",
						"right_center_confidence float 1 Eyes",
						"left_blink boolean false Eyes",
						"right_blink boolean false Eyes",
						"error MLEyeTrackingError - State",
						"calibration_status MLEyeTrackingCalibrationStatus MLEyeTrackingCalibrationStatus_Good State"),
				device("MockML1HandTrackingSparseDevice", "Hands", HandTracking, "MockML1",
						"left_hand namedMap " + HAND + " Hands",
						"right_hand namedMap " + HAND + " Hands"),
				device("MockML1InputSparseDevice", "Input Controllers", Input, "MockML1",
						"left_controller namedMap " + CONTROLLER + "true Controllers",
						"right_controller namedMap " + CONTROLLER + "false Controllers"),
				device("MockML1ImageTrackingSparseDevice", "Image Tracking", ImageTracking, "MockML1",
						"targets stringList - Targets"),
				device("RecorderSparseDevice", "Recorder", Recorder, "Recorder",
						"recording boolean false Recording",
						"recorderStarting boolean false Recording t",
						"recordingStatus string - Recording rt",
						"recordingPath string - Recording",
						"playing boolean false Playback",
						"playbackStarting boolean false Playback t",
						"playbackStatus string - Playback rt",
						"playbackPath string - Playback",
						"playbackProgress floatList 0,0 Playback rt"),
				rows(new Peripheral(Peripheral.KEY_MOUSE, "Peripheral - Key/Mouse", -1, -1), "ActiveConfigurationPath string - Configuration"),
				rows(new Peripheral(Peripheral.GAMEPAD, "Peripheral - Gamepad", 8, 4), "ActiveConfigurationPath string - Configuration",
						"InputControllerID integer 0 Controller"));
	}

	/** A device with the properties of the rows. */
	static SparseDevice device(String name, String label, SparseDeviceType type, String application, String... rows) {
		return rows(new SparseDevice(name, label, type, application), rows);
	}

	/** Adds the properties of the rows to the device. */
	static SparseDevice rows(SparseDevice device, String... rows) {
		for (String row : rows) {
			String[] f = row.split("\\s+");
			String flags = f.length > 4 ? f[4] : "";
			EnumDescriptor enumType = enumType(f[1]);
			ConfigurationProperty property = ConfigurationProperty.newBuilder().setName(f[0]).setType(f[1]).setLabel(label(f[0]))
					.setDescription("").setIconPath("").setDefault(value(f[1], f[2])).setReadOnly(flags.contains("r"))
					.setTransient(flags.contains("t")).setUserVisible(!flags.contains("h")).build();
			device.property(property, enumType == null ? null : Enumeration.newBuilder().setName(f[1]).addAllValue(values(enumType)).build(), f[3]);
		}
		return device;
	}

	/** The value text of a type as a Variant. */
	static Variant value(String type, String text) {
		Variant.Builder value = Variant.newBuilder();
		List<String> items = text.equals("-") ? List.of() : Arrays.asList(text.split(","));
		switch (type) {
			case "boolean" -> value.setBoolean(Boolean.parseBoolean(text));
			case "integer" -> value.setInteger(Long.parseLong(text));
			case "float" -> value.setFloating(Float.parseFloat(text));
			case "string" -> value.setStr(text.equals("-") ? "" : text);
			case "stringList" -> value.setStrList(StringList.newBuilder().addAllValue(items));
			case "namedMap" -> {
				NamedMap.Builder map = value.getNamedMapBuilder();
				for (String member : text.split(";")) {
					String[] m = member.split("[:=]", 3);
					map.addMap(NamedMapFieldEntry.newBuilder().setKey(m[0]).setValue(value(m[1], m[2])));
				}
			}
			default -> {
				if (FLOAT_LISTS.contains(type))
					value.setFloatingList(FloatList.newBuilder().addAllValue(items.stream().map(Float::valueOf).toList()));
				else if (enumType(type) != null)
					value.setStr(text.equals("-") ? values(enumType(type)).get(0) : text);
				else
					throw new IllegalArgumentException("unknown property type " + type);
			}
		}
		return value.build();
	}

	private static EnumDescriptor enumType(String name) {
		return ENUM_FILES.stream().map(file -> file.findEnumTypeByName(name)).filter(e -> e != null).findFirst().orElse(null);
	}

	private static List<String> values(EnumDescriptor enumType) {
		return enumType.getValues().stream().map(EnumValueDescriptor::getName).filter(v -> !v.endsWith("_Count")).toList();
	}

	/** "keypose_confidence" and "recorderStarting" read "Keypose Confidence" and "Recorder Starting". */
	private static String label(String id) {
		StringBuilder label = new StringBuilder();
		for (String word : id.replaceAll("([a-z])([A-Z])", "$1_$2").split("_"))
			label.append(label.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		return label.toString();
	}
}
