/*
 * Java handle to a native surface object. The public constructor asks IOSurfaceNativeJNI to build
 * one and keeps the returned pointer as an owned object. Every instance method forwards that
 * pointer to the matching native call. delete releases the native object at most once, and
 * finalize calls delete as a fallback.
 */
package com.soldarex.vdf.core.vdsIntf;

public class OSXIOSurface {
  private transient long swigCPtr;
  /**
   * This is true only when this wrapper must free the native object. delete clears it before
   * freeing, so a second call from finalize or another thread skips the free.
   */
  protected transient boolean swigCMemOwn;

  protected OSXIOSurface(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(OSXIOSurface obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * delete is synchronized and idempotent because the pointer becomes 0 after the first call, so
   * later calls do nothing. Instance methods called after delete pass pointer 0 to native code.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        IOSurfaceNativeJNI.delete_OSXIOSurface(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public OSXIOSurface(long handle, int width, int height, int layers) {
    this(IOSurfaceNativeJNI.new_OSXIOSurface(handle, width, height, layers), true);
  }

  public long GetExternalSemaphoreHandle() {
    return IOSurfaceNativeJNI.OSXIOSurface_GetExternalSemaphoreHandle(swigCPtr, this);
  }

  public long GetExternalMemoryHandle() {
    return IOSurfaceNativeJNI.OSXIOSurface_GetExternalMemoryHandle(swigCPtr, this);
  }

  public boolean SignalSemaphore() {
    return IOSurfaceNativeJNI.OSXIOSurface_SignalSemaphore(swigCPtr, this);
  }

  public boolean WaitSemaphore() {
    return IOSurfaceNativeJNI.OSXIOSurface_WaitSemaphore(swigCPtr, this);
  }

  public void SetGLTexture(int textureID) {
    IOSurfaceNativeJNI.OSXIOSurface_SetGLTexture(swigCPtr, this, textureID);
  }

  public SWIGTYPE_p_IOSurfaceRef GetIOSurface() {
    // The returned reference is wrapped in SWIGTYPE_p_IOSurfaceRef, which has no delete or
    // finalize, so nothing on the Java side frees it.
    return new SWIGTYPE_p_IOSurfaceRef(IOSurfaceNativeJNI.OSXIOSurface_GetIOSurface(swigCPtr, this), true);
  }

  /**
   * This method is static and needs no instance. A null ioSurface reaches native code as pointer
   * 0.
   */
  public static int CGLTexImageIOSurface2D(int target, int internal_format, int width, int height, int format, int type, SWIGTYPE_p_IOSurfaceRef ioSurface, int plane) {
    return IOSurfaceNativeJNI.OSXIOSurface_CGLTexImageIOSurface2D(target, internal_format, width, height, format, type, SWIGTYPE_p_IOSurfaceRef.getCPtr(ioSurface), plane);
  }

}
