/*
 * Turns keyboard and mouse input into binding-name strings shown to the user. SWT integer key
 * codes first go through translateSWTKeyCode, which masks off the modifier bits and looks the rest
 * up in a static table. translateSWTKeyModifiers reads those same bits into a KeyModState. The
 * resulting KeyCode and KeyModState then go to translateEvent, which builds a name such as
 * "Shift-Ctrl-KeyCode-A". Mouse events are named from a fixed button table, with modifiers
 * inserted before the button number. The static tables and lists are filled once when the class
 * loads and are only read afterwards.
 */
package com.soldarex.vdf.propertysheet.model.command.bindings;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import ml.sd.KeyCodes;
import ml.sd.KeyMouseInput;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

/**
 *
 *  Utility for mapping from a mouse or keyboard event to a binding name shown for user feedback
 */
public class KeyMouseEventToPropertyUtil {

	private static Logger logger = LoggerCreator.createLogger(KeyMouseEventToPropertyUtil.class);

	// Axis suffixes
	private static final String Y = "Y";
	private static final String X = "X";

	/**
	 * Button numbers appended to MouseButtonToken; the primary button yields "MouseButton-1".
	 */
	private static final String PRIMARY_MOUSE_BUTTON = "1";
	private static final String SECONDARY_MOUSE_BUTTON = "2";
	private static final String MIDDLE_MOUSE_BUTTON = "3";

	/**
	 * Its length also strips the "KeyCode_" prefix from enum names, since both prefixes are eight
	 * characters long.
	 */
	private static final String KeyCodeToken = "KeyCode-";
	private static final String MouseButtonToken = "MouseButton-";

	private static final String MouseMoveToken = "MouseMove-Delta";
	private static final String MouseScrollToken = "MouseMove-ScrollWheel";

	private static final String ModShiftTag = "Shift-";
	private static final String ModCtrlTag = "Ctrl-";
	private static final String ModAltTag = "Alt-";
	private static final String ModSuperTag = "Super-";

	/**
	 * Maps a masked SWT key code to a KeyCode. The modifier entries use the same bit values that
	 * translateSWTKeyModifiers tests.
	 */
	static Map<Integer, KeyCodes.KeyCode> keyMap = new HashMap<Integer, KeyCodes.KeyCode>();

	static {
		// Use Eclipse/SWT keycodes here.

		keyMap.put(0x8, KeyCodes.KeyCode.KeyCode_Backspace);
		keyMap.put(0xd, KeyCodes.KeyCode.KeyCode_Enter);
		keyMap.put(0x9, KeyCodes.KeyCode.KeyCode_Tab);
		keyMap.put(0x1b, KeyCodes.KeyCode.KeyCode_Escape);
		keyMap.put(0x7f, KeyCodes.KeyCode.KeyCode_Delete);
		keyMap.put(0x1000001, KeyCodes.KeyCode.KeyCode_Up);
		keyMap.put(0x1000002, KeyCodes.KeyCode.KeyCode_Down);
		keyMap.put(0x1000003, KeyCodes.KeyCode.KeyCode_Left);
		keyMap.put(0x1000004, KeyCodes.KeyCode.KeyCode_Right);
		keyMap.put(0x1000005, KeyCodes.KeyCode.KeyCode_PageUp);
		keyMap.put(0x1000006, KeyCodes.KeyCode.KeyCode_PageDown);
		keyMap.put(0x1000007, KeyCodes.KeyCode.KeyCode_Home);
		keyMap.put(0x1000008, KeyCodes.KeyCode.KeyCode_End);
		keyMap.put(0x1000052, KeyCodes.KeyCode.KeyCode_CapsLock);
		keyMap.put(0x1000054, KeyCodes.KeyCode.KeyCode_ScrollLock);
		keyMap.put(0x1000053, KeyCodes.KeyCode.KeyCode_NumLock);
		keyMap.put(0x1000057, KeyCodes.KeyCode.KeyCode_PrintScreen);
		keyMap.put(0x1000055, KeyCodes.KeyCode.KeyCode_Pause);
		keyMap.put(0x1000030, KeyCodes.KeyCode.KeyCode_KP_0);
		keyMap.put(0x1000031, KeyCodes.KeyCode.KeyCode_KP_1);
		keyMap.put(0x1000032, KeyCodes.KeyCode.KeyCode_KP_2);
		keyMap.put(0x1000033, KeyCodes.KeyCode.KeyCode_KP_3);
		keyMap.put(0x1000034, KeyCodes.KeyCode.KeyCode_KP_4);
		keyMap.put(0x1000035, KeyCodes.KeyCode.KeyCode_KP_5);
		keyMap.put(0x1000036, KeyCodes.KeyCode.KeyCode_KP_6);
		keyMap.put(0x1000037, KeyCodes.KeyCode.KeyCode_KP_7);
		keyMap.put(0x1000038, KeyCodes.KeyCode.KeyCode_KP_8);
		keyMap.put(0x1000039, KeyCodes.KeyCode.KeyCode_KP_9);
		keyMap.put(0x100002b, KeyCodes.KeyCode.KeyCode_KP_Add);
		keyMap.put(0x100002a, KeyCodes.KeyCode.KeyCode_KP_Multiply);
		keyMap.put(0x100002f, KeyCodes.KeyCode.KeyCode_KP_Divide);
		keyMap.put(0x100002e, KeyCodes.KeyCode.KeyCode_KP_Decimal);
		keyMap.put(0x100003d, KeyCodes.KeyCode.KeyCode_KP_Equal);
		keyMap.put(0x1000050, KeyCodes.KeyCode.KeyCode_KP_Enter);
		keyMap.put(0x100002d, KeyCodes.KeyCode.KeyCode_KP_Subtract);

		keyMap.put(0x100000A, KeyCodes.KeyCode.KeyCode_F1);
		keyMap.put(0x100000B, KeyCodes.KeyCode.KeyCode_F2);
		keyMap.put(0x100000C, KeyCodes.KeyCode.KeyCode_F3);
		keyMap.put(0x100000D, KeyCodes.KeyCode.KeyCode_F4);
		keyMap.put(0x100000E, KeyCodes.KeyCode.KeyCode_F5);
		keyMap.put(0x100000F, KeyCodes.KeyCode.KeyCode_F6);
		keyMap.put(0x1000010, KeyCodes.KeyCode.KeyCode_F7);
		keyMap.put(0x1000011, KeyCodes.KeyCode.KeyCode_F8);
		keyMap.put(0x1000012, KeyCodes.KeyCode.KeyCode_F9);
		keyMap.put(0x1000013, KeyCodes.KeyCode.KeyCode_F10);
		keyMap.put(0x1000014, KeyCodes.KeyCode.KeyCode_F11);
		keyMap.put(0x1000015, KeyCodes.KeyCode.KeyCode_F12);
		keyMap.put(0x1000016, KeyCodes.KeyCode.KeyCode_F13);
		keyMap.put(0x1000017, KeyCodes.KeyCode.KeyCode_F14);
		keyMap.put(0x1000018, KeyCodes.KeyCode.KeyCode_F15);
		keyMap.put(0x1000019, KeyCodes.KeyCode.KeyCode_F16);
		keyMap.put(0x100001A, KeyCodes.KeyCode.KeyCode_F17);
		keyMap.put(0x100001B, KeyCodes.KeyCode.KeyCode_F18);
		keyMap.put(0x100001C, KeyCodes.KeyCode.KeyCode_F19);
		keyMap.put(0x100001D, KeyCodes.KeyCode.KeyCode_F20);
		// skip F21-24

		keyMap.put(0x40, KeyCodes.KeyCode.KeyCode_Menu);
		keyMap.put(0x1000009, KeyCodes.KeyCode.KeyCode_Insert);

		keyMap.put(0x20000, KeyCodes.KeyCode.KeyCode_Left_Shift);
		keyMap.put(0x40000, KeyCodes.KeyCode.KeyCode_Left_Control);
		keyMap.put(0x10000, KeyCodes.KeyCode.KeyCode_Left_Alt);
		keyMap.put(0x400000, KeyCodes.KeyCode.KeyCode_Left_Super);

		// For each printable character here, the character code itself is the lookup key, and
		// KeyCode.valueOf picks the constant with that number.
		String unshiftedKeys = "`1234567890-=[]\\;',./" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		unshiftedKeys.chars().forEach(c -> keyMap.put(c, KeyCodes.KeyCode.valueOf((char) c)));
		// lower-case letters map to the upper-case key codes
		for (char ch = 'a'; ch <= 'z'; ch++) {
			keyMap.put((int) ch, KeyCodes.KeyCode.valueOf(Character.toUpperCase(ch)));
		}
	}

	/**
	 * Buttons missing from this map make translateEvent(MouseEvent) return null.
	 */
	private static Map<MouseButton, String> mouseMap;
	static {
		// forward and back mouse buttons are not mapped.
		mouseMap = new HashMap<MouseButton, String>();
		mouseMap.put(MouseButton.PRIMARY, MouseButtonToken + PRIMARY_MOUSE_BUTTON);
		mouseMap.put(MouseButton.SECONDARY, MouseButtonToken + SECONDARY_MOUSE_BUTTON);
		mouseMap.put(MouseButton.MIDDLE, MouseButtonToken + MIDDLE_MOUSE_BUTTON);
	}
	private static ObservableList<String> mouseButtonBindings;
	static {
		mouseButtonBindings = FXCollections.observableArrayList();
		mouseButtonBindings.addAll(MouseButtonToken + PRIMARY_MOUSE_BUTTON, MouseButtonToken + SECONDARY_MOUSE_BUTTON, MouseButtonToken + MIDDLE_MOUSE_BUTTON);
	}

	private static ObservableList<String> mouseMovementBindings;
	static {
		mouseMovementBindings = FXCollections.observableArrayList();
		// Holds four names: the Delta and ScrollWheel tokens, each with an X and a Y suffix.
		mouseMovementBindings.addAll(MouseMoveToken + X, MouseMoveToken + Y);
		mouseMovementBindings.addAll(MouseScrollToken + X, MouseScrollToken + Y);
	}

	/**
	 * Each active modifier is inserted just after the last '-'. Shift turns "MouseButton-1" into
	 * "MouseButton-Shift-1", then Ctrl gives "MouseButton-Shift-Ctrl-1". Modifiers thus sit
	 * between token and number in Shift-Ctrl-Alt order. Super is not checked here.
	 */
	public static String translateEvent(MouseEvent mouseEvent) {
		String key = mouseMap.get(mouseEvent.getButton());
		if (key == null) {
			return null;
		}

		// New Style ordering: SHIFT-CTRL-ALT-SUPER
		if (mouseEvent.isShiftDown()) {
			int lastSeparator = key.lastIndexOf("-");
			key = key.substring(0, lastSeparator + 1) + ModShiftTag + key.substring(lastSeparator + 1);
		}
		if (mouseEvent.isControlDown()) {
			int lastSeparator = key.lastIndexOf("-");
			key = key.substring(0, lastSeparator + 1) + ModCtrlTag + key.substring(lastSeparator + 1);
		}

		if (mouseEvent.isAltDown()) {
			int lastSeparator = key.lastIndexOf("-");
			key = key.substring(0, lastSeparator + 1) + ModAltTag + key.substring(lastSeparator + 1);
		}
		return key;
	}

	public static String translateEvent(KeyCodes.KeyCode keyCode, KeyMouseInput.KeyModState keyModState) {
		// The name with its first eight characters removed, e.g. "Enter" for KeyCode_Enter.
		String baseInput = keyCode.name().substring(KeyCodeToken.length());

		// Codes numbered from '!' to '`' are shown as the character itself rather than by enum
		// name, so the key numbered ';' reads as ";".
		if (keyCode.getNumber() >= 0x21 && keyCode.getNumber() <= 0x60) { // '!' to '`'
			baseInput = Character.toString((char) (keyCode.getNumber()));
		}

		String modPrefix = "";
		// NEW Style ordering: SHIFT-CTRL-ALT-SUPER
		if (keyModState.getModShift()) {
			modPrefix = modPrefix + ModShiftTag;
		}
		if (keyModState.getModCtrl()) {
			modPrefix = modPrefix + ModCtrlTag;
		}
		if (keyModState.getModAlt()) {
			modPrefix = modPrefix + ModAltTag;
		}
		if (keyModState.getModSuper()) {
			modPrefix = modPrefix + ModSuperTag;
		}
		// Unlike mouse names, the modifiers come before the token, e.g. "Shift-Ctrl-KeyCode-A" for
		// a code numbered 'A' with Shift and Ctrl held.
		return modPrefix + KeyCodeToken + baseInput;

	}

	// ideally would be unmodifiable immutable.
	public static ObservableList<String> getMouseButtonBindings() {
		// Returns a read-only view over the shared static list, not a copy.
		return FXCollections.unmodifiableObservableList(mouseButtonBindings);
	}

	public static ObservableList<String> getMouseMovementBindings() {
		return FXCollections.unmodifiableObservableList(mouseMovementBindings);
	}

	/**
	 * True only for the left and right variants of Shift, Control, Alt and Super; any other code,
	 * including null, gives false.
	 */
	public static boolean isModifierKey(KeyCodes.KeyCode keyCode) {
		if (keyCode == KeyCodes.KeyCode.KeyCode_Left_Shift || keyCode == KeyCodes.KeyCode.KeyCode_Right_Shift
				|| keyCode == KeyCodes.KeyCode.KeyCode_Left_Control || keyCode == KeyCodes.KeyCode.KeyCode_Right_Control
				|| keyCode == KeyCodes.KeyCode.KeyCode_Left_Alt || keyCode == KeyCodes.KeyCode.KeyCode_Right_Alt
				|| keyCode == KeyCodes.KeyCode.KeyCode_Left_Super || keyCode == KeyCodes.KeyCode.KeyCode_Right_Super) {
			return true;
		}
		return false;
	}

	public static KeyCodes.KeyCode translateSWTKeyCode(int keyCode) {
		// The mask keeps the low 16 bits and the 0x1000000 bit and clears modifier bits such as
		// 0x20000. So 0x20041 (Shift plus 'A') becomes 0x41 and maps to the 'A' code.
		int basicKeyCode = keyCode & (0xffff + 0x1000000);
		// A code made only of modifier bits masks to zero and yields null without a warning.
		if (basicKeyCode == 0) {
			return null;
		}
		KeyCodes.KeyCode glfwCode = keyMap.get(basicKeyCode);
		if(glfwCode != null) {
			return glfwCode;
		} else {
			// Unknown codes are logged with the raw, unmasked value and its char form, and null is
			// returned.
			logger.warning("Unhandled keyCode: " + keyCode + " ('" + (char)keyCode + "')");
		}
		return null;
	}

	/**
	 * Each flag is a single bit test on the raw SWT value, so the key bits in the same int are
	 * ignored.
	 */
	public static KeyMouseInput.KeyModState translateSWTKeyModifiers(int keyCode) {
		boolean isShift = (keyCode & 0x20000) != 0;
		boolean isCtrl = (keyCode & 0x40000) != 0;
		boolean isAlt = (keyCode & 0x10000) != 0;
		boolean isSuper = (keyCode & 0x400000) != 0;

		return KeyMouseInput.KeyModState.newBuilder().setModShift(isShift).setModCtrl(isCtrl).setModAlt(isAlt)
				.setModSuper(isSuper).build();
	}
}
