package com.soldarex.vdf.core.model;

/** Describes a sparse device of the Virtual Device Server: its name, display label and type */
public class SparseDeviceDescriptor {

	/** The VDS device name, e.g. PeripheralKeyMouseSparseDevice; the key of every per-device map */
	private final String name;
	/** The display label, e.g. "Peripheral - Key/Mouse" */
	private final String label;
	/** Never null: unknown server types are mapped to Generic by the callers */
	private final SparseDeviceType type;

	/**
	 * All fields are final, so a descriptor never changes after construction and can be shared
	 * between maps keyed by its name.
	 */
	public SparseDeviceDescriptor(String name, String label, SparseDeviceType type) {
		this.name = name;
		this.label = label;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public SparseDeviceType getType() {
		return type;
	}
}
