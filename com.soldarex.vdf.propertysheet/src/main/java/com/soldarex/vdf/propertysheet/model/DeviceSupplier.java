/*
 * Looks up device names for a sparse device type, or for a channel id.
 */
package com.soldarex.vdf.propertysheet.model;

import com.soldarex.vdf.core.model.SparseDeviceType;

public interface DeviceSupplier {
    public String[] getMappedDevices(SparseDeviceType type);

    public String getDeviceForChannel(String channelId);
}
