/*
 * Opaque holder for a native surface reference pointer. It has no delete or finalize, and the
 * boolean constructor argument is ignored.
 */
package com.soldarex.vdf.core.vdsIntf;

public class SWIGTYPE_p_IOSurfaceRef {
  private transient long swigCPtr;

  protected SWIGTYPE_p_IOSurfaceRef(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_IOSurfaceRef() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_IOSurfaceRef obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
