package com.soldarex.vdf.core.vdsIntf;

/**
 * Wrapper whose useful API is static; the handle fields only matter for instances created by
 * subclasses or native code.
 */
public class ProcessNative {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ProcessNative(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ProcessNative obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Same once-only release rule as the other wrappers, through delete_ProcessNative.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ProcessUtilsNativeJNI.delete_ProcessNative(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
/**
 * This API returns the status of process with given name.
 * @param name : Name of executable process.
 * @return true if the process is running, false otherwise.
 */
  public static boolean isRunning(String name) {
    return ProcessUtilsNativeJNI.ProcessNative_isRunning(name);
  }
/**
 * This API kills the running process with given name.
 * @param name : Name of executable process to kill.
 * @return true if kill was successful else return false.
 */
  public static boolean killRunningProcesses(String name) {
    return ProcessUtilsNativeJNI.ProcessNative_killRunningProcesses(name);
  }
/**
 * Gives you the list of processIds for a running process with given name.
 * @param name : Name of process to find.
 * @return process list of running process with that name.
 */
  public static ProcessIDList findRunningProcesses(String name) {
    // The returned list owns its native storage; callers should delete it when done rather than
    // wait for finalization.
    return new ProcessIDList(ProcessUtilsNativeJNI.ProcessNative_findRunningProcesses(name), true);
  }
}
