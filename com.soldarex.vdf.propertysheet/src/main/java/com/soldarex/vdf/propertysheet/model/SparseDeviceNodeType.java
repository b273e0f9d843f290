/*
 * Wraps an ASparseDevice as an INodeType so the designer model can treat the device as a node
 * type. The id and label come from the device descriptor, optionally joined to a postfix. The
 * property map holds just one entry: a read-only, hidden "name" property built in the constructor.
 * Icon, category, base type, name prefix, annotations and source-generation type are all null, and
 * the type is neither abstract nor user-creatable.
 */
package com.soldarex.vdf.propertysheet.model;

import com.soldarex.uidesigner.rcp.component.components.ICategory;
import com.soldarex.uidesigner.rcp.component.components.INodeType;
import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.component.components.ISrcGenType;
import com.soldarex.uidesigner.rcp.component.model.IModelInfo;
import com.soldarex.vdf.core.model.ASparseDevice;
import com.soldarex.vdf.core.model.DeviceProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import ml.cfg.ConfigurationSettings;

import org.eclipse.core.runtime.CoreException;

public class SparseDeviceNodeType implements INodeType {
	private String id;
	private String label;
	private IModelInfo model;
	/**
	 * LinkedHashMap keeps properties in insertion order, so "name" comes first for anyone
	 * iterating the map.
	 */
	private Map<String,INodeTypeProperty> properties;
	
	private ASparseDevice sparseDevice;
	
	public SparseDeviceNodeType(ASparseDevice device,IModelInfo model) {
		this.sparseDevice = device;
		this.model = model;
		this.id = device.getDescriptor().getName();
		this.label = device.getDescriptor().getLabel();
		
		this.properties = new LinkedHashMap<String, INodeTypeProperty>();
		
		ConfigurationSettings.ConfigurationProperty nameProperty;
		// If the builder throws CoreException, the map stays empty; the assert only fires when
		// Java assertions are enabled.
		try {
			nameProperty = ConfigurationSettings.ConfigurationProperty.newBuilder()
			        .setDefault(ml.cfg.ConfigurationSettings.Variant.newBuilder().setStr(""))
			        .setDescription("")
			        .setIconPath("")
			        .setLabel("")
			        .setName("name")
			        .setReadOnly(true)
			        .setTransient(false)
			        .setType("stringList")
			        .setUserVisible(false)
			        .build();
			
			// Pairs a string-valued DeviceProperty (empty default) with the configuration built
			// above, under the same key "name" used in the map.
			SparseDeviceNodeProperty nodeProperty = new SparseDeviceNodeProperty(new DeviceProperty("name", ConfigurationSettings.Variant.ValueCase.STR, ""), nameProperty, null);
			properties.put("name", nodeProperty);
		} catch (CoreException e) {
			assert false;
		}
	}
	
	/**
	 * A non-null postFix is appended after a '-', so a descriptor name "dev" with postfix "2"
	 * gives id "dev-2"; a null postfix keeps the descriptor values.
	 */
	public SparseDeviceNodeType(ASparseDevice device,String postFix,IModelInfo model) {
		this(device,model);
		if(postFix != null) {
			this.id = id + "-" + postFix;
			this.label = label + "-" + postFix;
		}
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * The export id is the label, which includes any postfix added by the second constructor.
	 */
	public String getExportId() {
		return getLabel();
	}

	public IModelInfo getModel() {
		return model;
	}

	@Override
	public String getIconPath(String size) {
		return null;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getDescription() {
		return getLabel();
	}

	@Override
	public boolean isUserCreatable() {
		return false;
	}

	@Override
	public ICategory getCategory() {
		return null;
	}

	@Override
	public boolean isAbstract() {
		return false;
	}

	@Override
	public INodeType getBaseNodeType() {
		return null;
	}

	@Override
	public String getNodeNamePrefix() {
		return null;
	}

	@Override
	public Map<String, INodeTypeProperty> getProperties() {
		return properties;
	}

	@Override
	public Map<String, String> getAnnotations() {
		return null;
	}

	public ASparseDevice getSparseDevice() {
		return sparseDevice;
	}

	@Override
	public ISrcGenType getSrcGenType() {
		return null;
	}

}
