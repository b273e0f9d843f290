/*
 * Java handle to a native shared-memory object, which SharedMemoryFactory.make wraps as owned.
 * Each method forwards the held pointer to SharedMemNativeJNI, and ints for type and access come
 * back through swigToEnum. attach takes an Access and returns a ByteBuffer, while detach and
 * isAttached act on that attachment. delete frees the native object once, and finalize calls it as
 * a fallback.
 */
package com.soldarex.vdf.core.vdsIntf;

import java.nio.ByteBuffer;

public class SharedMemory {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected SharedMemory(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SharedMemory obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * delete is synchronized and idempotent: ownership is cleared before the native free and the
   * pointer is zeroed after it, so a repeat call from finalize does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        SharedMemNativeJNI.delete_SharedMemory(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String getId() {
    return SharedMemNativeJNI.SharedMemory_getId(swigCPtr, this);
  }

  public long getSize() {
    return SharedMemNativeJNI.SharedMemory_getSize(swigCPtr, this);
  }

  public long getOSSize() {
    return SharedMemNativeJNI.SharedMemory_getOSSize(swigCPtr, this);
  }

  public SharedMemoryType getType() {
    // If native code returns an int matching no constant, this throws IllegalArgumentException;
    // valid values are 0 to 2.
    return SharedMemoryType.swigToEnum(SharedMemNativeJNI.SharedMemory_getType(swigCPtr, this));
  }

  public boolean exists() {
    return SharedMemNativeJNI.SharedMemory_exists(swigCPtr, this);
  }

  /**
   * deleteNative is not the same as delete. It leaves swigCPtr and ownership untouched, so delete
   * is still needed to free this wrapper's native object.
   */
  public boolean deleteNative() {
    return SharedMemNativeJNI.SharedMemory_deleteNative(swigCPtr, this);
  }

  public boolean open() {
    return SharedMemNativeJNI.SharedMemory_open(swigCPtr, this);
  }

  public boolean create() {
    return SharedMemNativeJNI.SharedMemory_create(swigCPtr, this);
  }

  public boolean resize(long newMaxSize) {
    return SharedMemNativeJNI.SharedMemory_resize(swigCPtr, this, newMaxSize);
  }

  public boolean close() {
    return SharedMemNativeJNI.SharedMemory_close(swigCPtr, this);
  }

  public ByteBuffer attach(SharedMemory.Access access) {
    // A null access throws NullPointerException here, before any native call is made.
    return SharedMemNativeJNI.SharedMemory_attach(swigCPtr, this, access.swigValue());
  }

  public boolean detach() {
    return SharedMemNativeJNI.SharedMemory_detach(swigCPtr, this);
  }

  public boolean isAttached() {
    return SharedMemNativeJNI.SharedMemory_isAttached(swigCPtr, this);
  }

  public SharedMemory.Access getAccess() {
    // Valid native results are 0 to 3; any other int makes swigToEnum throw
    // IllegalArgumentException.
    return SharedMemory.Access.swigToEnum(SharedMemNativeJNI.SharedMemory_getAccess(swigCPtr, this));
  }

/**
 * Access determines what access the memory has after it has been attached.
 */
  public final static class Access {
    /**
     * The constants take 0, 1, 2 and 3 in declaration order through swigNext, so None is 0 and
     * Write is 3. Reordering them changes the ints sent to native code.
     */
    public final static SharedMemory.Access None = new SharedMemory.Access("None");
    public final static SharedMemory.Access Read = new SharedMemory.Access("Read");
    public final static SharedMemory.Access ReadWrite = new SharedMemory.Access("ReadWrite");
    public final static SharedMemory.Access Write = new SharedMemory.Access("Write");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static Access swigToEnum(int swigValue) {
      // Fast path: when a value equals its array position, the constant is returned directly, so 2
      // hits swigValues[2], ReadWrite. Otherwise a linear scan runs, and 7 or -1 ends in
      // IllegalArgumentException.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + Access.class + " with value " + swigValue);
    }

    private Access(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    /**
     * The explicit-value constructors also reset swigNext, so any constant declared later
     * continues from that value plus one.
     */
    private Access(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private Access(String swigName, SharedMemory.Access swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * This array must follow declaration order, because the fast path in swigToEnum relies on
     * swigValues[i] having value i.
     */
    private static SharedMemory.Access[] swigValues = { None, Read, ReadWrite, Write };
    /**
     * Static fields initialize in textual order. The four constants run first while swigNext still
     * holds its default 0, which leaves it at 4, and this line then sets it back to 0.
     */
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
