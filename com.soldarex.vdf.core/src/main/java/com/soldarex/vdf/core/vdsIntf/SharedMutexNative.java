/*
 * Declares an empty public class with no members at all.
 */
package com.soldarex.vdf.core.vdsIntf;

public class SharedMutexNative {
}
