package com.soldarex.vdf.core.model;

/**
 * A physical device seen through mldb. Two instances with the same device ID are equal, so sets of
 * devices can be compared to detect changes.
 */
public class PhysicalDevice {

	/** The device serial that mldb reports */
	private final String deviceID;

	/**
	 * deviceID must not be null, because equals and hashCode call methods on it.
	 */
	public PhysicalDevice(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getDeviceID() {
		return deviceID;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PhysicalDevice && deviceID.equals(((PhysicalDevice) obj).deviceID);
	}

	@Override
	public int hashCode() {
		return deviceID.hashCode();
	}
}
