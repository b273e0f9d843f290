package com.soldarex.vdf.core;

import com.soldarex.vdf.core.model.PhysicalDevice;

import java.util.Set;

/** Base implementation of the <code>IPhysicalDeviceListener</code> interface */
public class PhysicalDeviceListenerBase implements IPhysicalDeviceListener
{

    /*
     * (non-Javadoc)
     * @see com.soldarex.vdf.core.IPhysicalDeviceListener#deviceListChanged(java.util.Set, java.util.Set)
     */
    @Override
    public void deviceListChanged(Set<PhysicalDevice> oldSet_arg, Set<PhysicalDevice> newSet_arg)
    {
    }

}
