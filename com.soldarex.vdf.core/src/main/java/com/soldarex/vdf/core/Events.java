/*
 * Maps protobuf message classes to the type-name strings that identify them and tests incoming
 * messages against those names. Each constant is computed once, when the class is initialized, by
 * passing a generated message class from Channels, VirtualRoom, VDSEvents or SparseDeviceEvents to
 * MessageUtils.classNameToProtobufTypeName. The predicate methods read a message's getType() and
 * compare it with one constant, so message handlers can branch on type without touching the
 * protobuf classes. Matching works only if classNameToProtobufTypeName produces exactly the string
 * that getType() reports for a received message.
 */
package com.soldarex.vdf.core;

import com.soldarex.vdf.core.comms.AChannelMessage;
import com.soldarex.vdf.core.comms.AMessage;
import com.soldarex.vdf.core.comms.MessageUtils;

import ml.ch.Channels;
import ml.sd.SparseDeviceEvents;
import ml.sd.VirtualRoom;
import ml.vds.VDSEvents;

/**
 * Contains meta-information of the application level (protobuff) messages
 */
public class Events {
	/**
	 * These channel data constants are filled in declaration order during static initialization,
	 * so an exception thrown by classNameToProtobufTypeName here makes the whole Events class
	 * unusable rather than leaving a single constant null.
	 */
	public static final String sHelloDataEvent = MessageUtils.classNameToProtobufTypeName(Channels.HelloDataEvent.class);
	public static final String sVec3ChannelDataEvent = MessageUtils.classNameToProtobufTypeName(Channels.Vec3ChannelDataEvent.class);
	public static final String sGestureTrackingDataEvent = MessageUtils.classNameToProtobufTypeName(Channels.GestureTrackingDataEvent.class);
	public static final String sHandTrackingDataEvent = MessageUtils.classNameToProtobufTypeName(Channels.HandTrackingDataEvent.class);
	public static final String sQuatChannelDataEvent = MessageUtils.classNameToProtobufTypeName(Channels.QuatChannelDataEvent.class);
	public static final String sHeadTrackingStateDataEvent = MessageUtils.classNameToProtobufTypeName(Channels.HeadTrackingStateDataEvent.class);
	public static final String sEyeTrackingStateDataEvent = MessageUtils.classNameToProtobufTypeName(Channels.EyeTrackingStateDataEvent.class);
	public static final String sInputControllerDataEvent = MessageUtils.classNameToProtobufTypeName(Channels.InputControllerDataEvent.class);
	public static final String sImageTargetResultDataEvent = MessageUtils.classNameToProtobufTypeName(Channels.ImageTargetResultDataEvent.class);
	public static final String sSharedBufferChannelDataUpdatedEvent = MessageUtils.classNameToProtobufTypeName(Channels.SharedBufferChannelDataUpdatedEvent.class);
	public static final String sTimestampChannelDataEvent = MessageUtils.classNameToProtobufTypeName(Channels.TimestampChannelDataEvent.class);
	public static final String sTransformChannelDataEvent = MessageUtils.classNameToProtobufTypeName(Channels.TransformChannelDataEvent.class);

	// Virtual room
	public static final String sSetNodePosition = MessageUtils.classNameToProtobufTypeName(VirtualRoom.SetNodePosition.class);
	public static final String sSetNodeRotation = MessageUtils.classNameToProtobufTypeName(VirtualRoom.SetNodeRotation.class);
	public static final String sSetNodeScale = MessageUtils.classNameToProtobufTypeName(VirtualRoom.SetNodeScale.class);

	// Events
	public static final String sHelloEvent = MessageUtils.classNameToProtobufTypeName(VDSEvents.HelloEvent.class);
	/**
	 * The device and channel lifecycle names below have no predicate in this class, so code that
	 * needs them compares getType() against the constant directly.
	 */
	public static final String sDeviceRegisteredEvent = MessageUtils.classNameToProtobufTypeName(VDSEvents.DeviceRegisteredEvent.class);
	public static final String sDeviceUnregisteredEvent = MessageUtils.classNameToProtobufTypeName(VDSEvents.DeviceUnregisteredEvent.class);
	public static final String sDeviceInitializedEvent = MessageUtils.classNameToProtobufTypeName(VDSEvents.DeviceInitializedEvent.class);
	public static final String sChannelMappingChangedEvent = MessageUtils.classNameToProtobufTypeName(VDSEvents.ChannelMappingChangedEvent.class);
	public static final String sChannelRegisteredEvent = MessageUtils.classNameToProtobufTypeName(VDSEvents.ChannelRegisteredEvent.class);
	public static final String sChannelUnregisteredEvent = MessageUtils.classNameToProtobufTypeName(VDSEvents.ChannelUnregisteredEvent.class);
	/**
	 * DeviceEvent is a distinct type name from DeviceRegisteredEvent and the other lifecycle
	 * events, so isDeviceEvent returns false for those messages.
	 */
	public static final String sDeviceEvent = MessageUtils.classNameToProtobufTypeName(VDSEvents.DeviceEvent.class);
	public static final String sChannelAbsoluteDataChangedEvent = MessageUtils.classNameToProtobufTypeName(VDSEvents.ChannelAbsoluteDataChangedEvent.class);
	
	/**
	 * Names of the SparseDeviceEvents classes for configuration changes, recording and playback
	 * sessions, and mode changes; like the VDSEvents names, they have no predicate method here.
	 */
	public static final String sConfigurationChangedEvent = MessageUtils.classNameToProtobufTypeName(SparseDeviceEvents.ConfigurationChangedEvent.class);
	public static final String sRecordingSessionStartedEvent = MessageUtils.classNameToProtobufTypeName(SparseDeviceEvents.RecordingSessionStartedEvent.class);
	public static final String sRecordingSessionStoppedEvent = MessageUtils.classNameToProtobufTypeName(SparseDeviceEvents.RecordingSessionStoppedEvent.class);
	public static final String sPlaybackSessionStartedEvent = MessageUtils.classNameToProtobufTypeName(SparseDeviceEvents.PlaybackSessionStartedEvent.class);
	public static final String sPlaybackSessionStoppedEvent = MessageUtils.classNameToProtobufTypeName(SparseDeviceEvents.PlaybackSessionStoppedEvent.class);
	public static final String sManipulationModeChangedEvent = MessageUtils.classNameToProtobufTypeName(SparseDeviceEvents.ManipulationModeChangedEvent.class);
	public static final String sReferenceModeChangedEvent = MessageUtils.classNameToProtobufTypeName(SparseDeviceEvents.ReferenceModeChangedEvent.class);
	public static final String sAnchorModeChangedEvent = MessageUtils.classNameToProtobufTypeName(SparseDeviceEvents.AnchorModeChangedEvent.class);
	
	/**
	 * Each predicate uses exact, case-sensitive String.equals on getType(), so a null msg_arg or a
	 * null type throws NullPointerException instead of returning false.
	 */
	public static boolean isQuatChannelDataEvent(AMessage msg_arg) {
		return msg_arg.getType().equals(sQuatChannelDataEvent);
	}
	public static boolean isVec3ChannelDataEvent(AMessage msg_arg) {
		return msg_arg.getType().equals(sVec3ChannelDataEvent);
	}
	/**
	 * A transform message is matched only by its own name; it does not also satisfy
	 * isQuatChannelDataEvent or isVec3ChannelDataEvent, even though a transform may carry similar
	 * data.
	 */
	public static boolean isTransformChannelDataEvent(AMessage msg_arg) {
		return msg_arg.getType().equals(sTransformChannelDataEvent);
	}
	public static boolean isGestureTrackingDataEvent(AMessage msg_arg) {
		return msg_arg.getType().equals(sGestureTrackingDataEvent);
	}
	public static boolean isHandTrackingDataEvent(AMessage msg_arg) {
		return msg_arg.getType().equals(sHandTrackingDataEvent);
	}
	public static boolean isHeadTrackingStateDataEvent(AMessage msg_arg) {
		return msg_arg.getType().equals(sHeadTrackingStateDataEvent);
	}
	public static boolean isEyeTrackingStateDataEvent(AMessage msg_arg) {
		return msg_arg.getType().equals(sEyeTrackingStateDataEvent);
	}
	public static boolean isInputControllerDataEvent(AMessage msg_arg) {
		return msg_arg.getType().equals(sInputControllerDataEvent);
	}
	/**
	 * Unlike most predicates, this one takes an AChannelMessage, so a caller holding only an
	 * AMessage reference must have that narrower type before it can call this.
	 */
	public static boolean isImageTargetResultDataEvent(AChannelMessage msg_arg) {
		return msg_arg.getType().equals(sImageTargetResultDataEvent);
	}
	public static boolean isDeviceEvent(AMessage msg_arg) {
		return msg_arg.getType().equals(sDeviceEvent);
	}
	/**
	 * Only the exact timestamp channel name matches; all other channel data types return false.
	 */
	public static boolean isTimestampChannelDataEvent(AMessage msg_arg) {
		return msg_arg.getType().equals(sTimestampChannelDataEvent);
	}
	/**
	 * Compares against the VDSEvents ChannelAbsoluteDataChangedEvent name, not against any
	 * Channels data event, so it matches notifications about absolute data changes rather than
	 * channel samples.
	 */
	public static boolean isChannelAbsoluteDataChangedEvent(AMessage msg_arg) {
		return msg_arg.getType().equals(sChannelAbsoluteDataChangedEvent);
	}
	/**
	 * The three virtual-room node predicates take AChannelMessage; position, rotation and scale
	 * each have their own type name, so at most one of them is true for a given message.
	 */
	public static boolean isSetNodePosition(AChannelMessage msg_arg) {
		return msg_arg.getType().equals(sSetNodePosition);
	}
	public static boolean isSetNodeRotation(AChannelMessage msg_arg) {
		return msg_arg.getType().equals(sSetNodeRotation);
	}
	public static boolean isSetNodeScale(AChannelMessage msg_arg) {
		return msg_arg.getType().equals(sSetNodeScale);
	}
}
