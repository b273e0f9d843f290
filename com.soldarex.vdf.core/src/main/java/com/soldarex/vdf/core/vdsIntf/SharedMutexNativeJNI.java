/*
 * Declares the static native entry points that SharedMutex calls; each takes the raw handle as a
 * long and, apart from construction and deletion, also the wrapper. Their implementations bind at
 * run time to a loaded native library, and a call made before it is loaded throws
 * UnsatisfiedLinkError.
 */
package com.soldarex.vdf.core.vdsIntf;

import java.util.concurrent.TimeoutException;

public class SharedMutexNativeJNI {
  public final static native long new_SharedMutex(String jarg1);
  public final static native void delete_SharedMutex(long jarg1);
  public final static native String SharedMutex_getPath(long jarg1, SharedMutex jarg1_);
  public final static native boolean SharedMutex_exists(long jarg1, SharedMutex jarg1_);
  public final static native boolean SharedMutex_deleteNative(long jarg1, SharedMutex jarg1_);
  public final static native boolean SharedMutex_open(long jarg1, SharedMutex jarg1_);
  public final static native boolean SharedMutex_create(long jarg1, SharedMutex jarg1_);
  public final static native boolean SharedMutex_close(long jarg1, SharedMutex jarg1_);
  public final static native boolean SharedMutex_lock__SWIG_0(long jarg1, SharedMutex jarg1_);
  public final static native boolean SharedMutex_unlock__SWIG_0(long jarg1, SharedMutex jarg1_);
  /**
   * The _1 lock and unlock forms add an int millisecond count and are the only declarations that
   * throw TimeoutException.
   */
  public final static native boolean SharedMutex_lock__SWIG_1(long jarg1, SharedMutex jarg1_, int jarg2) throws TimeoutException;
  public final static native boolean SharedMutex_unlock__SWIG_1(long jarg1, SharedMutex jarg1_, int jarg2) throws TimeoutException;
}
