/*
 * Process-wide store of property values changed by the user, kept per sparse device name and then
 * per property name. Storing null removes a property. A device entry stays in place even after all
 * its properties are removed.
 */
package com.soldarex.vdf.core;

import com.soldarex.vdf.core.model.DeviceProperty;
import com.soldarex.vdf.core.utils.MiscUtils;

import java.util.HashMap;
import java.util.Map;

public class UserChangedProperties {
	private Map<String, Map<String, DeviceProperty>> changedData;
	
	static volatile UserChangedProperties instance;
	private boolean DEBUG = false;

	private UserChangedProperties() {
		changedData = new HashMap<>();
	}

	public static UserChangedProperties instance() {
		if (instance == null) {
			synchronized (UserChangedProperties.class) {
				if (instance == null) {
					instance = new UserChangedProperties();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Returns null for a device that never had anything stored. A device whose properties were all
	 * removed gives an empty array instead.
	 */
	public DeviceProperty[] getProperties(String sdevName) {
		Map<String, DeviceProperty> properties = changedData.get(sdevName);
		if(properties == null){
			return null;
		}
		return properties.values().toArray( new DeviceProperty[0] );
	}

	public DeviceProperty getPropertyValue(String sdevName, String propertyName) {
		Map<String, DeviceProperty> properties = changedData.get(sdevName);
		if(properties!=null) {
			return properties.get(propertyName);
		}
		return null;
	}

	public void storePropertyValue(String  sdevName, String propName, DeviceProperty dprop) {
		if (MiscUtils.isEmpty(sdevName) || MiscUtils.isEmpty(propName)) throw new IllegalArgumentException();
		// This check runs only with assertions enabled; it keeps map keys equal to the property's
		// own name.
		if (dprop != null) assert(propName.equals(dprop.getName()));

		// get properties for this device
		Map<String, DeviceProperty> properties = changedData.get(sdevName);
		if (properties == null) {
			// Created even when dprop is null, so a removal can leave behind an empty entry for a
			// new device.
			properties = new HashMap<String,DeviceProperty>();
			changedData.put(sdevName,properties);
		}

		// remove or store+replace property
		if (dprop == null) {
			properties.remove(propName);
			if(DEBUG) { System.out.println("Removed: " + propName); }
		} else {
			properties.put(propName,dprop);		
			if(DEBUG) { System.out.println("added: " + propName + " = " + dprop.getValue()); }
		}
	}
	
	public void clearData() {
		changedData.clear();
	}
}
