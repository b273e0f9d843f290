/*
 * Empty class; shared-memory native declarations are in SharedMemNativeJNI.
 */
package com.soldarex.vdf.core.vdsIntf;

public class SharedMemNative {
}
