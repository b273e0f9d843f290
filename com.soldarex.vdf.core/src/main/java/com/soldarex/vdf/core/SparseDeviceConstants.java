package com.soldarex.vdf.core;

import java.util.regex.Pattern;

/**
 * Shared names for sparse devices, applications, channels and property keys. Channel names are
 * built from their prefixes, so renaming a prefix also renames every channel that uses it.
 */
public class SparseDeviceConstants {
    /** name of the virtual room server sparse device */
    public static final String SPARSE_DEVICE_VIRTUAL_ROOM_SERVER = "VirtualRoomServerSparseDevice";
    /** name of the peripheral sparse device */
    public static final String SPARSE_DEVICE_PERIPHERAL_KEY_MOUSE = "PeripheralKeyMouseSparseDevice";
    /**
     * This is the display label that matches the key/mouse peripheral, as opposed to its device
     * name.
     */
    private static final String SPARSE_DEVICE_LABEL_PERIPHERAL_KEY_MOUSE= "Peripheral - Key/Mouse";
    /** name of the recorder sparse device */
    public static final String SPARSE_DEVICE_RECORDER = "RecorderSparseDevice";
    /** name of the playback sparse device */
    public static final String SPARSE_DEVICE_PLAYBACK = "PlaybackSparseDevice";
    /** ML1 HeadPose sparse device */
    public static final String SPARSE_DEVICE_ML1_HEADPOSE = "ML1HeadposeSparseDevice";
    /** ML1 Graphics View sparse device */
    public static final String SPARSE_DEVICE_ML1_GRAPHICS_VIEW = "ML1GraphicsViewSparseDevice";

    /** name of the sparse device from Simulator (Virtual Room client) */
    public static final String NAME_ID_FOR_SIMULATOR_SPARSE_DEVICE = "MockML1";
    /** name of the sparse device from ML1 */
    public static final String NAME_ID_FOR_ML1_SPARSE_DEVICE = "ML1";
    /** name of the sparse device from Virtual Room Server */
    public static final String NAME_ID_FOR_VIRTUALROOMSERVER_SPARSE_DEVICE = "VirtualRoom";
    /** name of event filter for channel data events */
    public static final String EVENT_FILTER_CHANNEL_DATA = "ml.ch";
    /** name of event filter for VDS server events */
    public static final String EVENT_FILTER_SERVER_EVENTS = "ml.vds";
    /** name of .room file extension */
    public static final String FILE_EXTENSION_ROOM = ".room";

    /** name of Application from Virtual Room Server */
    public static final String APPLICATION_VIRTUAL_ROOM_SERVER = "Virtual Room";
    /** name of Application for Peripheral devices */
    public static final String APPLICATION_PERIPHERAL = "Peripheral";
    /** name of Application for Recorder device */
    public static final String APPLICATION_RECORDER = "Recorder";
    /** name of Application for Playback device */
    public static final String APPLICATION_PLAYBACK = "Playback";

    /** name prefix of 'Head' channels */
    public static final String CHANNEL_HEAD_PREFIX = "Head";
    /** name of Head Transform channel */
    public static final String CHANNEL_HEAD_TRANSFORM = CHANNEL_HEAD_PREFIX + " Transform";
    /** name of Head Tracking State channel */
    public static final String CHANNEL_HEAD_TRACKING_STATE = CHANNEL_HEAD_PREFIX + " Tracking State";
    /** regex pattern of Head channel name */
    public static final Pattern CHANNEL_HEAD_PATTERN = Pattern.compile(CHANNEL_HEAD_PREFIX);

    /** name prefix of 'Eye' channels */
    public static final String CHANNEL_EYE_PREFIX = "Eye";
    /** name of Eye Fixation Position channel */
    public static final String CHANNEL_EYE_FIXATION_POSITION = CHANNEL_EYE_PREFIX + " Fixation Position";
    /** name of Eye Left Center Position channel */
    public static final String CHANNEL_EYE_LEFT_CENTER_POSITION = CHANNEL_EYE_PREFIX + " Left Center Position";
    /** name of Eye Right Center Position channel */
    public static final String CHANNEL_EYE_RIGHT_CENTER_POSITION = CHANNEL_EYE_PREFIX + " Right Center Position";
    /** Channel name for the eye tracking state */
    public static final String CHANNEL_EYE_TRACKING_STATE = CHANNEL_EYE_PREFIX + " Tracking State";
    /** regex pattern of Eye channel name */
    public static final Pattern CHANNEL_EYE_PATTERN = Pattern.compile(CHANNEL_EYE_PREFIX);

    /** name of Left Hand Center Position channel */
    public static final String CHANNEL_LEFT_HAND_CENTER_POSITION = "Left Hand Center Position";
    /** name of Left Hand Center Orientation channel */
    public static final String CHANNEL_LEFT_HAND_CENTER_ORIENTATION = "Left Hand Center Orientation";
    /** name of Right Hand Center Position channel */
    public static final String CHANNEL_RIGHT_HAND_CENTER_POSITION = "Right Hand Center Position";
    /** name of Right Hand Center Orientation channel */
    public static final String CHANNEL_RIGHT_HAND_CENTER_ORIENTATION = "Right Hand Center Orientation";
    /** Channel name segment for the hand tracking channels */
    public static final String CHANNEL_HAND_SEGMENT = "Hand";
    /** Channel name segment for the gesture tracking channels */
    public static final String CHANNEL_GESTURE_SEGMENT = "Gesture";
    /** regex pattern of gesture or hand channel name */
    public static final Pattern CHANNEL_GESTURE_OR_HAND_PATTERN = Pattern.compile(CHANNEL_HAND_SEGMENT + "|" + CHANNEL_GESTURE_SEGMENT);
    /** Channel name for gesture tracking data */
    public static final String CHANNEL_GESTURE_TRACKING_DATA = CHANNEL_GESTURE_SEGMENT + " Tracking Data";
    /** Channel name for hand tracking data */
    public static final String CHANNEL_HAND_TRACKING_DATA = CHANNEL_HAND_SEGMENT + " Tracking Data";
    /** Channel name for hand tracking user-calibrated left hand keypoints */
    public static final String CHANNEL_HAND_TRACKING_LEFT_HAND_KEYPOINTS = "Left Hand Keypoints";
    /** Channel name for hand tracking user-calibrated right hand keypoints */
    public static final String CHANNEL_HAND_TRACKING_RIGHT_HAND_KEYPOINTS = "Right Hand Keypoints";
    
    /** Name prefix of 'Image Tracking' channels */
    public static final String CHANNEL_IMAGE_TRACKING = "Image Tracking";
    /** Name prefix of 'Image Target' channels */
    public static final String CHANNEL_IMAGE_TARGET_PREFIX = "Image Target";
    /** Name prefix of 'Image Target Orientation' channels */
    public static final String CHANNEL_IMAGE_TARGET_ORIENTATION_PREFIX = "Image Target Orientation";
    /** Name prefix of 'Image Target Position' channels */
    public static final String CHANNEL_IMAGE_TARGET_POSITION_PREFIX = "Image Target Position";
    /** Name prefix of 'Image Target Result' channels */
    public static final String CHANNEL_IMAGE_TARGET_RESULT_PREFIX = "Image Target Result";
    /** Regex pattern of Image Target channel name */
    public static final Pattern CHANNEL_IMAGE_TARGET_PATTERN = Pattern.compile(CHANNEL_IMAGE_TARGET_PREFIX);
    /** Maximum number of image targets definable by a user */
    public static final int MAX_IMAGE_TARGETS = 5;

    /** name prefix of 'Input Controller' channels */
    public static final String CHANNEL_INPUT_CONTROLLER_PREFIX = "Input Controller";
    /** regex pattern of Input channel name */
    public static final Pattern CHANNEL_INPUT_PATTERN = Pattern.compile(CHANNEL_INPUT_CONTROLLER_PREFIX);
    /** The name of the playback timer channel */
    public static final String CHANNEL_PLAYBACK_TIMER = SPARSE_DEVICE_PLAYBACK + "_" + "PlaybackTimer";
    /** The name of the minimap channel */
    public static final String CHANNEL_MINIMAP = "Minimap";

    /** The name of the graphics contract channel */
    public static final String CHANNEL_GRAPHICS_CONTRACT = "Graphics Contract";
    /** The name of the room environment channel */
    public static final String CHANNEL_VIRTUAL_ROOM_ENVIRONMENT = "Virtual Room Environment";
    /** The name of the frame buffer channel */
    public static final String CHANNEL_FRAME_BUFFER = "Frame Buffer";

    /** The default width of framebuffer */
    public static final int DEFAULT_FRAMEBUFFER_WIDTH = 1280;
    /** The default height of framebuffer */
    public static final int DEFAULT_FRAMEBUFFER_HEIGHT = 960;

    // ------------------------------------------------------------
    // Peripherals specific constants
    // ------------------------------------------------------------
    /** Prefix for the action property name */
    public static final String PROPERTY_KEY_ActionPrefix = "Action-";
    /** Property key to store the available controller configurations */
    public static final String PROPERTY_KEY_ControllerConfigurations = "ControllerConfigurations";
    /** Property key to store the active controller configuration path */
    public static final String PROPERTY_KEY_ActiveConfigurationPath = "ActiveConfigurationPath";
    /** Prefix for the action sensitivity property name */
    public static final String PROPERTY_KEY_ActionSensitivityPrefix = "Action-Sensitivity-";
    /** Property key to store the input controller ID */
    public static final String PROPERTY_KEY_InputControllerID = "InputControllerID";
    /** Property key to store the action input labels */
    public static final String PROPERTY_KEY_ActionInputLabels = "ActionInputLabels";

    // ------------------------------------------------------------
    public static boolean isControllerPeripheral(String sdevName) {
        // Every sparse device name other than the key/mouse peripheral counts as a controller,
        // including devices that are not peripherals at all; a null name throws
        // NullPointerException.
        return !sdevName.equals(SPARSE_DEVICE_PERIPHERAL_KEY_MOUSE);
    }

    public static boolean isControllerPeripheralByLabel(String sdevLabel) {
        // Same rule applied to display labels; a null label throws NullPointerException.
        return !sdevLabel.equals(SPARSE_DEVICE_LABEL_PERIPHERAL_KEY_MOUSE);
    }

    /** The name of the operating system property to read */
    public static final String PROPERTY_KEY_OS = "OS";
    /** The name of the room darkness bias property to modify */
    public static final String PROPERTY_KEY_CompositorRoomDarknessBias = "CompositorRoomDarknessBias";
    /** The name of the user content brightness property to modify */
    public static final String PROPERTY_KEY_CompositorUserContentBrightnessBias = "CompositorUserContentBrightnessBias";
    /** The name of the gamma correction property to modify */
    public static final String PROPERTY_KEY_CompositorUserContentGammaCorrection = "CompositorUserContentGammaCorrection";

}
