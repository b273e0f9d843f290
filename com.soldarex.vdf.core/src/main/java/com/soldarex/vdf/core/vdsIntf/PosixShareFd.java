/*
 * Java handle to a native object that converts between int local file descriptors and long values.
 * ShareFd takes a local descriptor and returns a long, while GetLocalFd and GetLocalDupFd take
 * such a long and return an int. The constructor allocates the native object as owned, and delete
 * frees it once.
 */
package com.soldarex.vdf.core.vdsIntf;

public class PosixShareFd {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected PosixShareFd(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PosixShareFd obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        PosixShareFdNativeJNI.delete_PosixShareFd(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public PosixShareFd() {
    this(PosixShareFdNativeJNI.new_PosixShareFd(), true);
  }

  /**
   * Cleanup leaves swigCPtr and ownership unchanged, so calling delete is still what frees the
   * native object.
   */
  public void Cleanup() {
    PosixShareFdNativeJNI.PosixShareFd_Cleanup(swigCPtr, this);
  }

  public int GetLocalFd(long remoteFd) {
    return PosixShareFdNativeJNI.PosixShareFd_GetLocalFd(swigCPtr, this, remoteFd);
  }

  public int GetLocalDupFd(long remoteFd) {
    return PosixShareFdNativeJNI.PosixShareFd_GetLocalDupFd(swigCPtr, this, remoteFd);
  }

  public long ShareFd(int localFd) {
    return PosixShareFdNativeJNI.PosixShareFd_ShareFd(swigCPtr, this, localFd);
  }

}
