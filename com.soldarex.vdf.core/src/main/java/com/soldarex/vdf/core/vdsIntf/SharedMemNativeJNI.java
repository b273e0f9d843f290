/*
 * Native entry points behind SharedMemoryFactory and SharedMemory. Factory calls are static and
 * take the type as the int from SharedMemoryType.swigValue, and make returns 0 when nothing was
 * made. Instance calls take the raw pointer plus the wrapper. Enums cross as ints, which the
 * wrappers turn back into constants with swigToEnum.
 */
package com.soldarex.vdf.core.vdsIntf;

import java.nio.ByteBuffer;

public class SharedMemNativeJNI {
  public final static native long SharedMemoryFactory_make(String jarg1, long jarg2, int jarg3);
  public final static native boolean SharedMemoryFactory_canResize(int jarg1);
  public final static native long new_SharedMemoryFactory();
  public final static native void delete_SharedMemoryFactory(long jarg1);
  public final static native String SharedMemory_getId(long jarg1, SharedMemory jarg1_);
  public final static native long SharedMemory_getSize(long jarg1, SharedMemory jarg1_);
  public final static native long SharedMemory_getOSSize(long jarg1, SharedMemory jarg1_);
  public final static native int SharedMemory_getType(long jarg1, SharedMemory jarg1_);
  public final static native boolean SharedMemory_exists(long jarg1, SharedMemory jarg1_);
  public final static native boolean SharedMemory_deleteNative(long jarg1, SharedMemory jarg1_);
  public final static native boolean SharedMemory_open(long jarg1, SharedMemory jarg1_);
  public final static native boolean SharedMemory_create(long jarg1, SharedMemory jarg1_);
  public final static native boolean SharedMemory_resize(long jarg1, SharedMemory jarg1_, long jarg2);
  public final static native boolean SharedMemory_close(long jarg1, SharedMemory jarg1_);
  /**
   * attach returns a java.nio.ByteBuffer built on the native side, and the int argument is the
   * Access value.
   */
  public final static native ByteBuffer SharedMemory_attach(long jarg1, SharedMemory jarg1_, int jarg2);
  public final static native boolean SharedMemory_detach(long jarg1, SharedMemory jarg1_);
  public final static native boolean SharedMemory_isAttached(long jarg1, SharedMemory jarg1_);
  public final static native int SharedMemory_getAccess(long jarg1, SharedMemory jarg1_);
  public final static native void delete_SharedMemory(long jarg1);
}
