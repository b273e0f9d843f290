/*
 * Adds to DeviceProperty the protobuf Enumeration given at construction. The inherited equals
 * ignores enumeration and, through its class check, never matches a plain DeviceProperty.
 */
package com.soldarex.vdf.core.model;

import ml.cfg.ConfigurationSettings;

public class EnumDeviceProperty extends DeviceProperty {

  private ConfigurationSettings.Enumeration enumeration;

  public EnumDeviceProperty(String name, ConfigurationSettings.Enumeration enumeration, ml.cfg.ConfigurationSettings.Variant.ValueCase type, Object value) {
    super(name, type, value);
    this.enumeration = enumeration;
  }

  public ConfigurationSettings.Enumeration getEnumeration() {
    return enumeration;
  }

}
