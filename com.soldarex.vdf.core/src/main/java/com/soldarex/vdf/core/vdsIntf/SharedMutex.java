/*
 * Wraps a native mutex object reached through a long handle, and forwards each public operation to
 * a static native function in SharedMutexNativeJNI, passing the handle, this wrapper and any
 * argument, then returning its result. The path constructor gets a new handle from new_SharedMutex
 * and marks the wrapper as owner. delete, called directly or from finalize, frees the native
 * object at most once and zeroes the handle, after which later calls pass 0 to native code.
 */
package com.soldarex.vdf.core.vdsIntf;

import java.util.concurrent.TimeoutException;

public class SharedMutex {
  /**
   * Native address of the wrapped object; 0 means none was set or it has been released.
   */
  private transient long swigCPtr;
  /**
   * Only an owning wrapper frees the native object; it is cleared before freeing so a second
   * delete cannot free twice.
   */
  protected transient boolean swigCMemOwn;

  protected SharedMutex(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Maps a null wrapper to the handle 0 instead of throwing.
   */
  protected static long getCPtr(SharedMutex obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that an explicit delete and the finalizer thread cannot both pass the
   * ownership check; a non-owning wrapper only drops its handle.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        SharedMutexNativeJNI.delete_SharedMutex(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public SharedMutex(String path) {
    this(SharedMutexNativeJNI.new_SharedMutex(path), true);
  }

  public String getPath() {
    return SharedMutexNativeJNI.SharedMutex_getPath(swigCPtr, this);
  }

  public boolean exists() {
    return SharedMutexNativeJNI.SharedMutex_exists(swigCPtr, this);
  }

  public boolean deleteNative() {
    return SharedMutexNativeJNI.SharedMutex_deleteNative(swigCPtr, this);
  }

  public boolean open() {
    return SharedMutexNativeJNI.SharedMutex_open(swigCPtr, this);
  }

  public boolean create() {
    return SharedMutexNativeJNI.SharedMutex_create(swigCPtr, this);
  }

  public boolean close() {
    return SharedMutexNativeJNI.SharedMutex_close(swigCPtr, this);
  }

  public boolean lock() {
    return SharedMutexNativeJNI.SharedMutex_lock__SWIG_0(swigCPtr, this);
  }

  public boolean unlock() {
    return SharedMutexNativeJNI.SharedMutex_unlock__SWIG_0(swigCPtr, this);
  }

  /**
   * Unlike lock(), this overload takes a millisecond count and may throw TimeoutException from the
   * native side.
   */
  public boolean lock(int milliseconds) throws TimeoutException {
    return SharedMutexNativeJNI.SharedMutex_lock__SWIG_1(swigCPtr, this, milliseconds);
  }

  public boolean unlock(int milliseconds) throws TimeoutException {
    return SharedMutexNativeJNI.SharedMutex_unlock__SWIG_1(swigCPtr, this, milliseconds);
  }

}
