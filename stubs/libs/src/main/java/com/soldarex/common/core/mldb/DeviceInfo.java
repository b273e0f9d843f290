/*
 * Stand-in for the maker's com.soldarex.common.core.mldb.DeviceInfo (bundle common.core, not
 * served), written from its callers in com.soldarex.vdf.core.
 */
package com.soldarex.common.core.mldb;

/**
 * One device line of <code>mldb devices</code>.
 */
public class DeviceInfo {

	/** The device serial, first column */
	public final String deviceID;
	/** The device state, second column, e.g. "device" or "offline" */
	public final String state;

	public DeviceInfo(String deviceID, String state) {
		this.deviceID = deviceID;
		this.state = state;
	}
}
