package com.soldarex.vdf.core.vdsIntf;

/**
 * Operating system utilities implemented natively.
 */
public class OSUtilsNative {
  /**
   * Gets the temp directory of the current user.
   *
   * @return Path to the temporary directory for the user.
   */
  public static String getUserTempDirectory() {
    // Goes straight to native code; no result is cached on the Java side.
    return OSUtilsNativeJNI.getUserTempDirectory();
  }

  /**
   * Gives you runtime page size of the system.
   *
   * @return System page size with long value.
   */
  public static long getPageSize() {
    return OSUtilsNativeJNI.getPageSize();
  }

  /**
   * Gives you the next largest page size of a system.
   *
   * @param numBytes number for which you need the next largest page size.
   * @return the input rounded to a page size of the system.
   */
  public static long getNextLargestPageSize(long numBytes) {
    // The rounding is done natively; the Java side applies no check on negative or zero input.
    return OSUtilsNativeJNI.getNextLargestPageSize(numBytes);
  }
}
