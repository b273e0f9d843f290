/*
 * Java view of a native list of int values. It is the type returned by
 * ProcessNative.findRunningProcesses for process ids. Every method forwards the held pointer to
 * ProcessUtilsNativeJNI, so the elements stay in native memory. Both public constructors and
 * findRunningProcesses create owning wrappers, and delete frees the native list once.
 */
package com.soldarex.vdf.core.vdsIntf;

public class ProcessIDList {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ProcessIDList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ProcessIDList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * After delete the pointer is 0, so any later size, get or add passes pointer 0 to native code.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ProcessUtilsNativeJNI.delete_ProcessIDList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public ProcessIDList() {
    this(ProcessUtilsNativeJNI.new_ProcessIDList__SWIG_0(), true);
  }

  /**
   * The initialSize value is handed to native code unchanged, and its meaning is decided there.
   */
  public ProcessIDList(long initialSize) {
    this(ProcessUtilsNativeJNI.new_ProcessIDList__SWIG_1(initialSize), true);
  }

  /**
   * size, capacity and reserve use long, while get and set take int indices.
   */
  public long size() {
    return ProcessUtilsNativeJNI.ProcessIDList_size(swigCPtr, this);
  }

  public long capacity() {
    return ProcessUtilsNativeJNI.ProcessIDList_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    ProcessUtilsNativeJNI.ProcessIDList_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return ProcessUtilsNativeJNI.ProcessIDList_isEmpty(swigCPtr, this);
  }

  public void clear() {
    ProcessUtilsNativeJNI.ProcessIDList_clear(swigCPtr, this);
  }

  public void add(int x) {
    ProcessUtilsNativeJNI.ProcessIDList_add(swigCPtr, this, x);
  }

  /**
   * No index check is done here; out-of-range handling is left entirely to native code.
   */
  public int get(int i) {
    return ProcessUtilsNativeJNI.ProcessIDList_get(swigCPtr, this, i);
  }

  public void set(int i, int val) {
    ProcessUtilsNativeJNI.ProcessIDList_set(swigCPtr, this, i, val);
  }

}
