package com.soldarex.vdf.core.model;

/**
 * A sparse device that the Virtual Device Server reports, owned by a host application. Equality is
 * identity, so a session removes exactly the instance it found.
 */
public class ASparseDevice {

	/** The id the server gave the device */
	private final int id;
	/** The label of the owning application; may be null */
	private final String hostApplication;
	private final SparseDeviceDescriptor descriptor;

	public ASparseDevice(int id, String hostApplication, SparseDeviceDescriptor descriptor) {
		// All three values are stored without checks, and the final fields never change after
		// construction.
		this.id = id;
		this.hostApplication = hostApplication;
		this.descriptor = descriptor;
	}

	public String getHostApplication() {
		return hostApplication;
	}

	public SparseDeviceDescriptor getDescriptor() {
		return descriptor;
	}
}
