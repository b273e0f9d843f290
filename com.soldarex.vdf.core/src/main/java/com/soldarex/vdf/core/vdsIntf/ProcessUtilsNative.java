package com.soldarex.vdf.core.vdsIntf;

/**
 * Empty class; ProcessIDList and ProcessNative call ProcessUtilsNativeJNI directly.
 */
public class ProcessUtilsNative {
}
