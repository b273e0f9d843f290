/*
 * Declares the static native entry points behind OSXIOSurface. The constructor entry returns a raw
 * native pointer, and the matching destructor frees it. Each per-instance call receives that
 * pointer together with the wrapper object. The Java wrapper keeps the pointer and routes every
 * instance call through here.
 */
package com.soldarex.vdf.core.vdsIntf;

public class IOSurfaceNativeJNI {
  public final static native long new_OSXIOSurface(long jarg1, int jarg2, int jarg3, int jarg4);
  public final static native void delete_OSXIOSurface(long jarg1);
  public final static native long OSXIOSurface_GetExternalSemaphoreHandle(long jarg1, OSXIOSurface jarg1_);
  public final static native long OSXIOSurface_GetExternalMemoryHandle(long jarg1, OSXIOSurface jarg1_);
  public final static native boolean OSXIOSurface_SignalSemaphore(long jarg1, OSXIOSurface jarg1_);
  public final static native boolean OSXIOSurface_WaitSemaphore(long jarg1, OSXIOSurface jarg1_);
  public final static native void OSXIOSurface_SetGLTexture(long jarg1, OSXIOSurface jarg1_, int jarg2);
  public final static native long OSXIOSurface_GetIOSurface(long jarg1, OSXIOSurface jarg1_);
  /**
   * This is a static call with no instance pointer. The surface argument arrives as a raw long
   * taken from SWIGTYPE_p_IOSurfaceRef.getCPtr.
   */
  public final static native int OSXIOSurface_CGLTexImageIOSurface2D(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5, int jarg6, long jarg7, int jarg8);
}
