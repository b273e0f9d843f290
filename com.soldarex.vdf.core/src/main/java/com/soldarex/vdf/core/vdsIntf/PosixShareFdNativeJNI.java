/*
 * Native entry points behind PosixShareFd: a constructor returning a raw pointer, its destructor,
 * and instance calls taking that pointer plus the wrapper. Descriptors pass as int and shared
 * values as long.
 */
package com.soldarex.vdf.core.vdsIntf;

public class PosixShareFdNativeJNI {
  public final static native long new_PosixShareFd();
  public final static native void delete_PosixShareFd(long jarg1);
  public final static native void PosixShareFd_Cleanup(long jarg1, PosixShareFd jarg1_);
  public final static native int PosixShareFd_GetLocalFd(long jarg1, PosixShareFd jarg1_, long jarg2);
  public final static native int PosixShareFd_GetLocalDupFd(long jarg1, PosixShareFd jarg1_, long jarg2);
  public final static native long PosixShareFd_ShareFd(long jarg1, PosixShareFd jarg1_, int jarg2);
}
