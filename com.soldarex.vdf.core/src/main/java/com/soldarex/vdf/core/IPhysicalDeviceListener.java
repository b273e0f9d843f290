package com.soldarex.vdf.core;

import com.soldarex.vdf.core.model.PhysicalDevice;

import java.util.Set;

/** Implemented by clients that want to obtain notification about changes in device list */
public interface IPhysicalDeviceListener {

	/** Invoked when the device list changes, i.e. devices got added or removed */
	void deviceListChanged(Set<PhysicalDevice> oldSet, Set<PhysicalDevice> newSet);
}
