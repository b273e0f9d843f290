package com.soldarex.vdf.core.vdsIntf;

/**
 * Instances carry only a native handle; make and canResize are static and need no instance.
 */
public class SharedMemoryFactory {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected SharedMemoryFactory(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SharedMemoryFactory obj) {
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
        SharedMemNativeJNI.delete_SharedMemoryFactory(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

/**
 * Make a shared memory of the given name and type of the requested size.
 *
 * @param name The name of the shared memory.
 * @param size The max size this should be
 * @param type The type to make
 * @return The shared memory for further use, or null if none was made
 */
  public static SharedMemory make(String name, long size, SharedMemoryType type) {
    // A null type throws NullPointerException here before native code runs.
    long cPtr = SharedMemNativeJNI.SharedMemoryFactory_make(name, size, type.swigValue());
    // The returned SharedMemory owns its native object; a zero address yields null, not a wrapper.
    return (cPtr == 0) ? null : new SharedMemory(cPtr, true);
  }

  public static boolean canResize(SharedMemoryType type) {
    return SharedMemNativeJNI.SharedMemoryFactory_canResize(type.swigValue());
  }

  public SharedMemoryFactory() {
    this(SharedMemNativeJNI.new_SharedMemoryFactory(), true);
  }

}
