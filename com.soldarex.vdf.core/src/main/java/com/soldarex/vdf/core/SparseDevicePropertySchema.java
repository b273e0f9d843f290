/*
 * Holds three name-keyed maps describing sparse device properties: property definitions,
 * enumerations and categories.
 */
package com.soldarex.vdf.core;

import java.util.HashMap;
import java.util.Map;

import ml.cfg.ConfigurationSettings;

public class SparseDevicePropertySchema {

	private Map<String, ConfigurationSettings.ConfigurationProperty> types = new HashMap<String, ConfigurationSettings.ConfigurationProperty>();
	private Map<String, ConfigurationSettings.Enumeration> enums = new HashMap<String, ConfigurationSettings.Enumeration>();
	private Map<String, ConfigurationSettings.PropertyCategory> categories = new HashMap<String, ConfigurationSettings.PropertyCategory>();
	/**
	 * Copies the entries into new maps, so later puts or removes on either schema do not affect
	 * the other; the value objects themselves are shared.
	 */
	public SparseDevicePropertySchema(SparseDevicePropertySchema other){
		types.putAll(other.types);
		enums.putAll(other.enums);
		categories.putAll(other.categories);
		
	}

	public SparseDevicePropertySchema() {
	}
	
	public void clear() {
		types.clear();
		enums.clear();
		categories.clear();
	}
	
	/**
	 * Each getter returns the live map, so callers edit this schema directly.
	 */
	public Map<String, ConfigurationSettings.ConfigurationProperty> getTypes() {
		return types;
	}
	public Map<String, ConfigurationSettings.Enumeration> getEnums() {
		return enums;
	}
	public Map<String, ConfigurationSettings.PropertyCategory> getCategories() {
		return categories;
	}
}
