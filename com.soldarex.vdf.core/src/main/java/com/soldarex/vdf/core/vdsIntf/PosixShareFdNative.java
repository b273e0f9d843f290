/*
 * Empty class; the native declarations for PosixShareFd are in PosixShareFdNativeJNI.
 */
package com.soldarex.vdf.core.vdsIntf;

public class PosixShareFdNative {
}
