/*
 * Enum-style class mapping the three shared-memory kinds to the ints exchanged with native code.
 * UNKNOWN is 0, FILE is 1 and ANON is 2, assigned in declaration order through swigNext. swigValue
 * gives the int for a constant, and swigToEnum maps an int back to its constant.
 */
package com.soldarex.vdf.core.vdsIntf;

public final class SharedMemoryType {
  public final static SharedMemoryType UNKNOWN = new SharedMemoryType("UNKNOWN");
  public final static SharedMemoryType FILE = new SharedMemoryType("FILE");
  public final static SharedMemoryType ANON = new SharedMemoryType("ANON");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Tries the array slot first, then scans every entry. For example, 1 returns FILE, while 5 or -1
   * throws IllegalArgumentException.
   */
  public static SharedMemoryType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + SharedMemoryType.class + " with value " + swigValue);
  }

  private SharedMemoryType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private SharedMemoryType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private SharedMemoryType(String swigName, SharedMemoryType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Entries must stay in declaration order so that swigValues[i] has value i, which the fast path
   * in swigToEnum relies on.
   */
  private static SharedMemoryType[] swigValues = { UNKNOWN, FILE, ANON };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
