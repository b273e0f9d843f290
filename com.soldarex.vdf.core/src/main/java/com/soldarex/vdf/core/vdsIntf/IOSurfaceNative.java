/*
 * Empty public class with no members; surface native declarations live in IOSurfaceNativeJNI.
 */
package com.soldarex.vdf.core.vdsIntf;

public class IOSurfaceNative {
}
