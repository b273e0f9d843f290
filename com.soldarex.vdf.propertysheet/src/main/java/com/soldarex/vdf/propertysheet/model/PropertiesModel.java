/*
 * Holds the string ids that locate properties in the device model tree, grouped by panel:
 * transforms, hands, input controllers, head pose, selection, eye tracking, image tracking and
 * recording. It also holds static predicates that sort an INodeTypeProperty by its type and by the
 * segments of getIdPath(). Most predicates pair a type test (FLOAT, a vec3 type id, a list, a
 * struct) with a match on the last one to three path segments. They read the path from its end, so
 * deeper prefixes do not matter. A converter turns mm:ss:SSS playback strings into milliseconds,
 * and isServerProperty separates SparseDeviceNodeProperty properties from the rest.
 */
package com.soldarex.vdf.propertysheet.model;

import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.component.types.IListType;
import com.soldarex.uidesigner.rcp.component.types.impl.BuiltInType;
import com.soldarex.uidesigner.rcp.component.types.impl.MStructType;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public final class PropertiesModel {

    public static final boolean DEBUG = false;

    public static final String VEC3 = "vec3";
    public static final String VEC3_X = "x";
    public static final String VEC3_Y = "y";
    public static final String VEC3_Z = "z";
    /**
     * Unmodifiable set of the three vector member names. The orientation, position and hand-center
     * member sets below all refer to this same instance.
     */
    public static final Set<String> VEC3_MEMBERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(VEC3_X, VEC3_Y, VEC3_Z)));

    public static final String TRANSFORM = "transform";
    public static final String TRANSFORM_ORIENTATION = "orientation";
    public static final Set<String> TRANSFORM_ORIENTATION_MEMBERS = VEC3_MEMBERS;
    public static final String TRANSFORM_POSITION = "position";
    public static final Set<String> TRANSFORM_POSITION_MEMBERS = VEC3_MEMBERS;

    public static final String HANDS_TYPE_ID = "Hands";
    public static final String HANDS_HAND_CENTER_NORMALIZED = "hand_center_normalized";
    public static final Set<String> HANDS_HAND_CENTER_NORMALIZED_MEMBERS = VEC3_MEMBERS;
    public static final String LEFT_HAND = "left_hand";
    public static final String RIGHT_HAND = "right_hand";
    public static final String HANDS_KEYPOSE_CONFIDENCE = "keypose_confidence";
    public static final String HANDS_KEYPOSE = "keypose";

    public static final String CONTROLLER = "controller";
    public static final String INPUT_CONTROLLERS_TYPE_ID = "InputControllers";
    public static final String LEFT_CONTROLLER = "left_controller";
    public static final String RIGHT_CONTROLLER = "right_controller";
    public static final String CONTROLLER_TRIGGER_NORMALIZED = "trigger_normalized";
    public static final String CONTROLLER_CONNECTED = "connected";
    public static final String CONTROLLER_TOUCH_POS_AND_FORCE = "touch_pos_and_force";
    public static final String CONTROLLER_TYPE = "type";
    public static final String CONTROLLER_DOF = "dof";

    public static final String CONTROLLER_TOUCHPAD_GESTURE = "touchpad_gesture";
    public static final String CONTROLLER_TOUCHPAD_GESTURE_POS_AND_FORCE = "pos_and_force";
    /**
     * Same text as CONTROLLER_TYPE and SELECTION_TYPE. A match on the last segment alone cannot
     * tell these properties apart, so the predicates also check the parent segments or type.
     */
    public static final String CONTROLLER_TOUCHPAD_GESTURE_TYPE = "type";
    public static final String CONTROLLER_TOUCHPAD_GESTURE_DIRECTION = "direction";
    public static final String CONTROLLER_TOUCHPAD_GESTURE_SPEED = "speed";
    public static final String CONTROLLER_TOUCHPAD_GESTURE_DISTANCE = "distance";
    public static final String CONTROLLER_TOUCHPAD_GESTURE_FINGER_GAP = "finger_gap";
    public static final String CONTROLLER_TOUCHPAD_GESTURE_RADIUS = "radius";
    public static final String CONTROLLER_TOUCHPAD_GESTURE_ANGLE = "angle";

    public static final String CONTROLLER_TOUCHPAD_GESTURE_STATE = "touchpad_gesture_state";

    public static final String BUTTON_STATE_BUMPER = "button_state_bumper";
    public static final String BUTTON_STATE_HOME_TAP = "button_state_hometap";
    public static final String BUTTON_STATE_NONE = "button_state_none";

    /* Head pose display */
    public static final String HEAD_POSE_TYPE_ID = "HeadTracking";
    /**
     * Same text as TRANSFORM_ORIENTATION. The controller predicates use it to test the
     * second-to-last path segment.
     */
    public static final String ORIENTATION_TYPE_ID = "orientation";
    public static final String POSITION_TYPE_ID = "position";
    public static final String HEADPOSE_CONFIDENCE = "confidence";
    /**
     * Same text as EYE_ERROR, so the two can only be told apart by their position in the path.
     */
    public static final String HEADPOSE_ERROR = "error";
    public static final String HEADPOSE_MODE = "mode";

    public static final String SELECTION_TYPE = "type";

    public static final String TRANSFORM_WITH_SCALE = "transform_with_scale";

    public static final String SELECTION_TYPE_ID = "Selection";
    public static final String NODE_LABEL_ID = "label";
    public static final String SCALE_TYPE_ID = "scale";

    public static final String SELECTION = "selection";

    /* Eye tracking */
    public static final String EYE_TRACKING_TYPE_ID = "EyeTracking";
    public static final String LEFT_EYE = "left_eye";
    public static final String RIGHT_EYE = "right_eye";
    public static final String EYE_FIXATION = "fixation";
    public static final String EYE_FIXATION_CONFIDENCE = "fixation_confidence";
    public static final String EYE_LEFT_CENTER_CONFIDENCE = "left_center_confidence";
    public static final String EYE_RIGHT_CENTER_CONFIDENCE = "right_center_confidence";
    public static final String EYE_LEFT_BLINK = "left_blink";
    public static final String EYE_RIGHT_BLINK = "right_blink";
    public static final String EYE_STATE = "state";
    public static final String EYE_ERROR = "error";
    public static final String EYE_CALIBRATION_STATUS = "calibration_status";

    /* Image tracking */
    public static final String IMAGE_TRACKING_TYPE_ID = "ImageTracking";
    /**
     * Compared against a property's type id, not its path, in isImageTrackerTargetStatus.
     */
    public static final String IMAGE_TRACKING_STATUS_TYPE_ID = "MLImageTrackerTargetStatus";
    public static final String IMAGE_TRACKING_TARGETS = "targets";
    public static final String IMAGE_TRACKING_TARGET_HANDLE = "handle";
    public static final String IMAGE_TRACKING_TARGET_STATUS = "status";

    /* Recordings */
    public static final String RECORDER_TYPE_ID = "Recorder";
    public static final String IS_RECORDING = "recording";
    public static final String RECORDER_STARTING = "recorderStarting";
    public static final String RECORDING_STATUS = "recordingStatus";
    public static final String RECORDING_PATH = "recordingPath";
    public static final String IS_PLAYING = "playing";
    public static final String PLAYBACK_STARTING = "playbackStarting";
    public static final String PLAYBACK_STATUS = "playbackStatus";
    public static final String PLAYBACK_PATH = "playbackPath";
    public static final String RECORDING_PLAYBACK_PROGRESS_TYPE_ID = "RecordingPlaybackProgress";
    public static final String PLAYBACK_PROGRESS = "playbackProgress";
    public static final String PLAYBACK_PROGRESS_DURATION = "duration";
    public static final String PLAYBACK_PROGRESS_TIMESTAMP = "timestamp";

    /**
     * True only for a non-empty path whose last segment equals idProperty. The size check stops
     * get(-1) on an empty path. Objects.equals makes a null idProperty match a null last segment.
     * Example: path [left_hand, keypose_confidence] with "keypose_confidence" gives true.
     */
    public static boolean matchesLastIdPathSegment(INodeTypeProperty property, String idProperty) {
        List<String> idPath = property.getIdPath();
        if (idPath.size() < 1 || !Objects.equals(idProperty, idPath.get(idPath.size() - 1))) {
            return false;
        }
        return true;
    }

    /**
     * Decides by the parent property's type id, not by the path. Any float under a vec3-typed
     * parent matches, whatever its own name. A top-level property with no parent gives false.
     */
    public static boolean isVec3Member(INodeTypeProperty property) {
        INodeTypeProperty parent = property.getParentProperty();
        if (property.getType() == BuiltInType.FLOAT && parent != null && Objects.equals(VEC3, parent.getType().getId())) {
            return true;
        }
        return false;
    }

    /**
     * Checks the last three segments, for example [..., transform, orientation, y] on a FLOAT
     * property. The length test comes first so the negative indexes are never reached on a shorter
     * path.
     */
    public static boolean isTransformOrientationMember(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT &&
                idPathLength >= 3 &&
                TRANSFORM_ORIENTATION_MEMBERS.contains(idPath.get(idPathLength - 1)) &&
                Objects.equals(TRANSFORM_ORIENTATION, idPath.get(idPathLength - 2)) &&
                Objects.equals(TRANSFORM, idPath.get(idPathLength - 3))) {
            return true;
        }
        return false;
    }

    /**
     * Same test as isTransformOrientationMember, except the third-from-last segment must be
     * transform_with_scale instead of transform. For a given path, at most one of the two is true.
     */
    public static boolean isTransformWithScaleOrientationMember(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT &&
                idPathLength >= 3 &&
                TRANSFORM_ORIENTATION_MEMBERS.contains(idPath.get(idPathLength - 1)) &&
                Objects.equals(TRANSFORM_ORIENTATION, idPath.get(idPathLength - 2)) &&
                Objects.equals(TRANSFORM_WITH_SCALE, idPath.get(idPathLength - 3))) {
            return true;
        }
        return false;
    }

    /**
     * Position counterpart of isTransformOrientationMember: the path must end in transform,
     * position and x, y or z.
     */
    public static boolean isTransformPositionMember(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT &&
                idPathLength >= 3 &&
                TRANSFORM_POSITION_MEMBERS.contains(idPath.get(idPathLength - 1)) &&
                Objects.equals(TRANSFORM_POSITION, idPath.get(idPathLength - 2)) &&
                Objects.equals(TRANSFORM, idPath.get(idPathLength - 3))) {
            return true;
        }
        return false;
    }

    /**
     * Matches the vec3 container itself, not its float members. The path must end in [transform,
     * position], and the type is compared by id string rather than by identity.
     */
    public static boolean isTransformPositionProperty(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (Objects.equals(VEC3, property.getType().getId()) &&
                idPathLength >= 2 &&
                Objects.equals(TRANSFORM_POSITION, idPath.get(idPathLength - 1)) &&
                Objects.equals(TRANSFORM, idPath.get(idPathLength - 2))) {
            return true;
        }
        return false;
    }

    /**
     * Orientation counterpart of isTransformPositionProperty: a vec3-typed property whose path
     * ends in [transform, orientation].
     */
    public static boolean isTransformOrientationProperty(INodeTypeProperty property) {

        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (Objects.equals(VEC3, property.getType().getId()) &&
                idPathLength >= 2 &&
                Objects.equals(TRANSFORM_ORIENTATION, idPath.get(idPathLength - 1)) &&
                Objects.equals(TRANSFORM, idPath.get(idPathLength - 2))) {
            return true;
        }
        return false;
    }

    /**
     * Only the last two segments are checked, so this matches a hand_center_normalized vector
     * wherever it sits, for example under left_hand or right_hand.
     */
    public static boolean isGestureHandCenterMember(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT &&
                idPathLength >= 2 &&
                HANDS_HAND_CENTER_NORMALIZED_MEMBERS.contains(idPath.get(idPathLength - 1)) &&
                Objects.equals(HANDS_HAND_CENTER_NORMALIZED, idPath.get(idPathLength - 2))) {
            return true;
        }
        return false;
    }

    /**
     * Uses contains on the whole path, so any float nested at any depth under touchpad_gesture
     * matches. That includes the angle, speed and other gesture floats tested by the more specific
     * predicates below.
     */
    public static boolean isTouchpadGestureFloatMember(INodeTypeProperty property) {
        if (property.getType() == BuiltInType.FLOAT &&
                property.getIdPath().contains(CONTROLLER_TOUCHPAD_GESTURE)) {
            return true;
        }
        return false;
    }

    /**
     * Decides by the last segment only, with no check of which hand the value belongs to.
     */
    public static boolean isHandsKeyposeConfidence(INodeTypeProperty property) {
        if (property.getType() == BuiltInType.FLOAT && matchesLastIdPathSegment(property, HANDS_KEYPOSE_CONFIDENCE)) {
            return true;
        }
        return false;
    }

    /**
     * Any float whose last segment is "confidence" matches, whatever panel it belongs to, because
     * only that segment is checked.
     */
    public static boolean isHeadposeConfidence(INodeTypeProperty property) {
        if (property.getType() == BuiltInType.FLOAT && matchesLastIdPathSegment(property, HEADPOSE_CONFIDENCE)) {
            return true;
        }
        return false;
    }

    /**
     * The first segment is tested with a substring contains, so both left_controller and
     * right_controller pass. Example: [left_controller, position, x] gives true. The length-2
     * guard also makes get(0) safe.
     */
    public static boolean isInputControllerPosition(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT &&
                idPathLength >= 2 &&
                VEC3_MEMBERS.contains(idPath.get(idPathLength - 1)) &&
                idPath.get(0).contains(CONTROLLER) &&
                Objects.equals(POSITION_TYPE_ID, idPath.get(idPathLength - 2))) {
            return true;
        }
        return false;
    }

    /**
     * Same as isInputControllerPosition, but the second-to-last segment must be orientation.
     */
    public static boolean isInputControllerOrientation(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT &&
                idPathLength >= 2 &&
                VEC3_MEMBERS.contains(idPath.get(idPathLength - 1)) &&
                idPath.get(0).contains(CONTROLLER) &&
                Objects.equals(ORIENTATION_TYPE_ID, idPath.get(idPathLength - 2))) {
            return true;
        }
        return false;
    }

    public static boolean isInputControllerTrigger(INodeTypeProperty property) {
        if (property.getType() == BuiltInType.FLOAT && matchesLastIdPathSegment(property, CONTROLLER_TRIGGER_NORMALIZED)) {
            return true;
        }
        return false;
    }

    /**
     * True for x, y or z directly under touch_pos_and_force. isInputControllerTouchPosOrForceXY
     * and isInputControllerTouchPosOrForceZ split this case between them.
     */
    public static boolean isInputControllerTouchPosOrForce(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT &&
                idPathLength >= 2 &&
                VEC3_MEMBERS.contains(idPath.get(idPathLength - 1)) &&
                Objects.equals(CONTROLLER_TOUCH_POS_AND_FORCE, idPath.get(idPathLength - 2))) {
            return true;
        }
        return false;
    }

    /**
     * The x and y part of the touch_pos_and_force vector. Z is handled separately by
     * isInputControllerTouchPosOrForceZ.
     */
    public static boolean isInputControllerTouchPosOrForceXY(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT &&
                idPathLength >= 2 &&
                (VEC3_X.equals(idPath.get(idPathLength - 1))||VEC3_Y.equals(idPath.get(idPathLength - 1))) &&
                Objects.equals(CONTROLLER_TOUCH_POS_AND_FORCE, idPath.get(idPathLength - 2))) {
            return true;
        }
        return false;
    }

    public static boolean isInputControllerTouchPosOrForceZ(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT && idPathLength >= 2 &&
                VEC3_Z.equals(idPath.get(idPathLength - 1)) &&
                Objects.equals(CONTROLLER_TOUCH_POS_AND_FORCE, idPath.get(idPathLength - 2))) {
            return true;
        }
        return false;
    }

    /**
     * Every float of two or more segments under touchpad_gesture counts, except one whose last
     * segment is angle. Example: [left_controller, touchpad_gesture, speed] gives true, and the
     * same path ending in angle gives false, which leaves it to isInputControllerGestureAngle.
     */
    public static boolean isInputControllerGestureNormalizedFloat(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT && idPathLength >= 2 &&
                idPath.contains(CONTROLLER_TOUCHPAD_GESTURE) && !CONTROLLER_TOUCHPAD_GESTURE_ANGLE.equals(idPath.get(idPathLength-1))) {
            return true;
        }
        return false;
    }

    /**
     * Requires touchpad_gesture somewhere in the path and speed as the last segment. The distance,
     * finger gap and radius predicates below follow the same pattern with their own last segment.
     */
    public static boolean isInputControllerGestureSpeed(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT && idPathLength >= 2 &&
                idPath.contains(CONTROLLER_TOUCHPAD_GESTURE) && matchesLastIdPathSegment(property, CONTROLLER_TOUCHPAD_GESTURE_SPEED)) {
            return true;
        }
        return false;
    }

    public static boolean isInputControllerGestureDistance(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT && idPathLength >= 2 &&
                idPath.contains(CONTROLLER_TOUCHPAD_GESTURE) && matchesLastIdPathSegment(property, CONTROLLER_TOUCHPAD_GESTURE_DISTANCE)) {
            return true;
        }
        return false;
    }

    public static boolean isInputControllerGestureFingerGap(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT && idPathLength >= 2 &&
                idPath.contains(CONTROLLER_TOUCHPAD_GESTURE) && matchesLastIdPathSegment(property, CONTROLLER_TOUCHPAD_GESTURE_FINGER_GAP)) {
            return true;
        }
        return false;
    }

    public static boolean isInputControllerGestureRadius(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT && idPathLength >= 2 &&
                idPath.contains(CONTROLLER_TOUCHPAD_GESTURE) && matchesLastIdPathSegment(property, CONTROLLER_TOUCHPAD_GESTURE_RADIUS)) {
            return true;
        }
        return false;
    }

    /**
     * Compares the last segment itself to pos_and_force, so it matches a float property named
     * pos_and_force under the gesture.
     */
    public static boolean isInputControllerGesturePosOrForce(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT && idPathLength >= 2 &&
                idPath.contains(CONTROLLER_TOUCHPAD_GESTURE) && Objects.equals(CONTROLLER_TOUCHPAD_GESTURE_POS_AND_FORCE, idPath.get(idPathLength - 1))) {
            return true;
        }
        return false;
    }

    /**
     * Within touchpad_gesture floats of two or more segments, this is the complement of
     * isInputControllerGestureNormalizedFloat: exactly one of the two is true.
     */
    public static boolean isInputControllerGestureAngle(INodeTypeProperty property) {
        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT && idPathLength >= 2 &&
                idPath.contains(CONTROLLER_TOUCHPAD_GESTURE) && matchesLastIdPathSegment(property, CONTROLLER_TOUCHPAD_GESTURE_ANGLE)) {
            return true;
        }
        return false;
    }

    /**
     * True for a float whose last segment is any of the fixation, left-center or right-center
     * confidence ids.
     */
    public static boolean isEyeTrackingConfidence(INodeTypeProperty property) {
        if (property.getType() == BuiltInType.FLOAT &&
                (matchesLastIdPathSegment(property, EYE_FIXATION_CONFIDENCE) ||
                        matchesLastIdPathSegment(property, EYE_LEFT_CENTER_CONFIDENCE) ||
                        matchesLastIdPathSegment(property, EYE_RIGHT_CENTER_CONFIDENCE)))
        {
            return true;
        }
        return false;
    }

    /**
     * Tests the type against the IListType interface, so any list implementation whose last path
     * segment is targets matches.
     */
    public static boolean isImageTrackingTargets(INodeTypeProperty property) {
        if( property.getType() instanceof IListType && matchesLastIdPathSegment(property, IMAGE_TRACKING_TARGETS)) {
            return true;
        }
        return false;
    }

    /**
     * List counterpart for the selection id, checked the same way as isImageTrackingTargets.
     */
    public static boolean isSelection(INodeTypeProperty property) {
        if( property.getType() instanceof IListType && matchesLastIdPathSegment(property, SELECTION)) {
            return true;
        }
        return false;
    }

    /**
     * Decides by type alone: any MStructType whose id is RecordingPlaybackProgress matches,
     * wherever it sits in the path.
     */
    public static boolean isRecordingPlaybackProgress(INodeTypeProperty property) {

        if(property.getType() instanceof MStructType && Objects.equals(property.getType().getId(), RECORDING_PLAYBACK_PROGRESS_TYPE_ID)) {
            return true;
        }

        return false;
    }

    /**
     * A FLOAT whose path ends in [playbackProgress, duration]. The timestamp check below differs
     * only in its last segment.
     */
    public static boolean isRecordingPlaybackProgressDuration(INodeTypeProperty property) {

        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT && idPathLength >= 2 &&
                Objects.equals(idPath.get(idPathLength - 2), PLAYBACK_PROGRESS) &&
                Objects.equals(idPath.get(idPathLength - 1), PLAYBACK_PROGRESS_DURATION)) {
            return true;
        }
        return false;
    }

    public static boolean isRecordingPlaybackProgressTimestamp(INodeTypeProperty property) {

        List<String> idPath = property.getIdPath();
        int idPathLength = idPath.size();
        if (property.getType() == BuiltInType.FLOAT && idPathLength >= 2 &&
                Objects.equals(idPath.get(idPathLength - 2), PLAYBACK_PROGRESS) &&
                Objects.equals(idPath.get(idPathLength - 1), PLAYBACK_PROGRESS_TIMESTAMP)) {
            return true;
        }
        return false;
    }

    /**
     * Needs at least three segments, starting at targets and ending at status, on a property typed
     * MLImageTrackerTargetStatus. That is a status inside one entry of the targets list, shaped
     * like targets/<entry>/status.
     */
    public static boolean isImageTrackerTargetStatus(INodeTypeProperty property) {

        String typeId = property.getType().getId();
        List<String> idPath = property.getIdPath();
        if (Objects.equals(typeId,IMAGE_TRACKING_STATUS_TYPE_ID) && idPath.size() > 2 &&
                Objects.equals(idPath.get(0), IMAGE_TRACKING_TARGETS) &&
                Objects.equals(idPath.get(idPath.size()-1),IMAGE_TRACKING_TARGET_STATUS)) {
            return true;
        }
        return false;
    }

    /**
     * Converts a playback timestamp string of the form mm:ss:SSS to a double representing
     * the progress of the playback in milliseconds.
     */
    public static Function<String,Double> playbackStringToMillisConverter = (string -> {
        // Adds a zero hour field so the two-part mm:ss:SSS input fits the four-field HH:mm:ss:SSS
        // pattern. The minutes are parsed as minute-of-hour, so 60 or more, or any malformed or
        // null input, throws a DateTimeParseException.
        String correctedTime = "00:" + string;
        LocalTime localTime = LocalTime.parse(correctedTime, DateTimeFormatter.ofPattern("HH:mm:ss:SSS"));
        int minute = localTime.get(ChronoField.MINUTE_OF_HOUR);
        int second = localTime.get(ChronoField.SECOND_OF_MINUTE);
        int millisecond = localTime.get(ChronoField.MILLI_OF_SECOND);
        // Example: "01:02:345" becomes "00:01:02:345", giving 345 + 2*1000 + 1*60*1000 = 62345.0.
        // The largest input, 59:59:999, is 3599999, which fits in an int before widening.
        double timeInMillis = millisecond + second*1000 + minute*60*1000;
        return timeInMillis;
    });

    /**
     * Returns false only for a SparseDeviceNodeProperty. Every other node type property counts as
     * a server property, and so does null, because instanceof is false for null.
     */
    public static boolean isServerProperty(IPropertyValue property) {
        if(property.getNodeTypeProperty() instanceof SparseDeviceNodeProperty) {
           return false;
        }
        return true;
    }
}
