/*
 * Lists hand key poses and, when the enum class loads, fills four lookup tables that convert each
 * constant to and from the matching values of two ml.sd enums, Gesture.MLGestureStaticHandState
 * and HandTracking.MLHandTrackingKeyPose.
 */
package com.soldarex.vdf.core.model;

import java.util.HashMap;
import java.util.Map;

import ml.sd.Gesture;
import ml.sd.HandTracking;

public enum SharedKeypose {
	NoHand,
	NoPose,
	Finger,
	Fist,
	Pinch,
	Thumb,
	L,
	OpenHandBack,
	Ok,
	C;

	public static final Map<SharedKeypose, Gesture.MLGestureStaticHandState> toMLGestureStaticHandState = new HashMap<SharedKeypose, Gesture.MLGestureStaticHandState>();
	public static final Map<Gesture.MLGestureStaticHandState, SharedKeypose> fromMLGestureStaticHandState = new HashMap<Gesture.MLGestureStaticHandState, SharedKeypose>();
	public static final Map<SharedKeypose, HandTracking.MLHandTrackingKeyPose> toMLHandTrackingKeyPose = new HashMap<SharedKeypose, HandTracking.MLHandTrackingKeyPose>();
	public static final Map<HandTracking.MLHandTrackingKeyPose, SharedKeypose> fromMLHandTrackingKeyPose = new HashMap<HandTracking.MLHandTrackingKeyPose, SharedKeypose>();

	static {
		for (SharedKeypose keyPose : values()) {
			// Values are paired by name prefix, so Fist maps to Static_Fist and to KeyPose_Fist.
			// On the gesture side NoPose maps to Static_NoHand, as NoHand does. NoHand comes first
			// in values(), so the later put for NoPose wins in fromMLGestureStaticHandState.
			// valueOf throws IllegalArgumentException when a prefixed name is missing, which fails
			// class initialization.
			Gesture.MLGestureStaticHandState gesture = keyPose == NoPose ? Gesture.MLGestureStaticHandState.Static_NoHand :
				Gesture.MLGestureStaticHandState.valueOf("Static_" + keyPose.name());
			HandTracking.MLHandTrackingKeyPose hand = HandTracking.MLHandTrackingKeyPose.valueOf("KeyPose_" + keyPose.name());
			toMLGestureStaticHandState.put(keyPose, gesture);
			fromMLGestureStaticHandState.put(gesture, keyPose);
			toMLHandTrackingKeyPose.put(keyPose, hand);
			fromMLHandTrackingKeyPose.put(hand, keyPose);
		}
	}

}
