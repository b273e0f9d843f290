/*
 * Native entry points used by ProcessIDList and ProcessNative. List calls take the list's raw
 * pointer plus the wrapper object, while the process calls are static and keyed by executable
 * name. ProcessNative_findRunningProcesses returns a raw pointer that ProcessNative wraps as an
 * owning ProcessIDList, later freed through delete_ProcessIDList.
 */
package com.soldarex.vdf.core.vdsIntf;

public class ProcessUtilsNativeJNI {
  /**
   * There are two list constructors: _SWIG_0 takes no argument, and _SWIG_1 takes a long initial
   * size.
   */
  public final static native long new_ProcessIDList__SWIG_0();
  public final static native long new_ProcessIDList__SWIG_1(long jarg1);
  public final static native long ProcessIDList_size(long jarg1, ProcessIDList jarg1_);
  public final static native long ProcessIDList_capacity(long jarg1, ProcessIDList jarg1_);
  public final static native void ProcessIDList_reserve(long jarg1, ProcessIDList jarg1_, long jarg2);
  public final static native boolean ProcessIDList_isEmpty(long jarg1, ProcessIDList jarg1_);
  public final static native void ProcessIDList_clear(long jarg1, ProcessIDList jarg1_);
  public final static native void ProcessIDList_add(long jarg1, ProcessIDList jarg1_, int jarg2);
  public final static native int ProcessIDList_get(long jarg1, ProcessIDList jarg1_, int jarg2);
  public final static native void ProcessIDList_set(long jarg1, ProcessIDList jarg1_, int jarg2, int jarg3);
  public final static native void delete_ProcessIDList(long jarg1);
  public final static native boolean ProcessNative_isRunning(String jarg1);
  public final static native boolean ProcessNative_killRunningProcesses(String jarg1);
  public final static native long ProcessNative_findRunningProcesses(String jarg1);
  public final static native void delete_ProcessNative(long jarg1);
}
