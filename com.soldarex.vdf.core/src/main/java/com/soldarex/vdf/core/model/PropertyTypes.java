/*
 * Defines string identifiers for composite property value types (lists, vectors, quaternions,
 * colors, named maps and input bindings), so code that tags or matches property types compares
 * against one shared constant. The class holds only constants and is final.
 */
package com.soldarex.vdf.core.model;

public final class PropertyTypes {
	// Property type identifiers
	public static final String TYPE_ID_BOOLEAN_LIST = "booleanList";
	public static final String TYPE_ID_INTEGER_LIST = "integerList";
	public static final String TYPE_ID_FLOAT_LIST = "floatList";
	public static final String TYPE_ID_STRING_LIST = "stringList";
	public static final String TYPE_ID_VEC3 = "vec3";
	public static final String TYPE_ID_VEC4 = "vec4";
	public static final String TYPE_ID_QUAT = "quat";
	public static final String TYPE_ID_RGB = "rgb";
	public static final String TYPE_ID_RGBA = "rgba";
	public static final String TYPE_ID_NAMED_MAP_ENTRY = "namedMapEntry";
	public static final String TYPE_ID_NAMED_MAP = "namedMap";
	public static final String TYPE_ID_KEY_OR_BUTTON = "keyOrButton";
	public static final String TYPE_ID_ANALOG_INPUT = "analogInput";

}
