/*
 * Native declarations that the static methods of OSUtilsNative call one-for-one.
 */
package com.soldarex.vdf.core.vdsIntf;

public class OSUtilsNativeJNI {
  public final static native String getUserTempDirectory();
  public final static native long getPageSize();
  public final static native long getNextLargestPageSize(long jarg1);
}
