/*
 * Describes one action-bindings scheme: a display name, a configuration file path, and whether it
 * comes from the predefined set held by the VDS client. Predefined schemes are built from the
 * client's map of device label to file path. User schemes are built from a file path alone, and
 * the base file name becomes the scheme name. Equality and hashing use all four fields, so two
 * schemes match only when name, path, predefined flag and device label all agree.
 */
package com.soldarex.vdf.core.model;

import com.soldarex.vdf.core.MLException;
import com.soldarex.vdf.core.SparseDeviceConstants;
import com.soldarex.vdf.core.VDSManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Path;

public class ActionBindingsScheme {

	public String name;
	public String filePath;
	public boolean isPredefined;
	public String predefinedDeviceLabel;

	public final static String SCHEME_NAME_Default = "Default";

	/** Create a default configuration */
	public ActionBindingsScheme() {
	}

	/** Create pre-defined configuration */
	public ActionBindingsScheme(String filePath, String predefinedDeviceLabel, String sdevLabel) {
		this.filePath = filePath;
		this.predefinedDeviceLabel = predefinedDeviceLabel;
		this.isPredefined = true;
		// cross-destination scheme
		this.name = predefinedDeviceLabel.equals(sdevLabel) ? SCHEME_NAME_Default : predefinedDeviceLabel;
	}

	/** Create user defined configuration */
	public ActionBindingsScheme(String filePath) {
		this.filePath = filePath;
		this.predefinedDeviceLabel = null;
		this.isPredefined = false;
		// The name is the last path segment without its extension, so "/cfg/mine.json" gives
		// "mine".
		this.name = getSchemeNameFromPath(filePath);
	}

	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.filePath == null) ? 0 : this.filePath.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (this.isPredefined ? 1231 : 1237);
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result
				+ ((this.predefinedDeviceLabel == null) ? 0 : this.predefinedDeviceLabel.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ActionBindingsScheme other = (ActionBindingsScheme) obj;
		if (this.filePath == null) {
			if (other.filePath != null)
				return false;
		} else if (!this.filePath.equals(other.filePath))
			return false;
		if (this.isPredefined != other.isPredefined)
			return false;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!this.name.equals(other.name))
			return false;
		if (this.predefinedDeviceLabel == null) {
			if (other.predefinedDeviceLabel != null)
				return false;
		} else if (!this.predefinedDeviceLabel.equals(other.predefinedDeviceLabel))
			return false;
		return true;
	}
	
	/**
	 * Named Default and marked predefined even if the lookup fails, in which case filePath stays
	 * null and predefinedDeviceLabel is never set.
	 */
	public static ActionBindingsScheme createEmptyDefault(String devLabel) {
		ActionBindingsScheme scheme = new ActionBindingsScheme();
		scheme.name = SCHEME_NAME_Default;
		try {
			// Map.get also returns null without any exception when no file is registered for
			// devLabel, which gives the same null filePath.
			scheme.filePath = getDefaultConfigurationFile(devLabel);
		} catch (MLException e) {
			// no predefined configuration available, keep the empty default
		}
		scheme.isPredefined = true;
		return scheme;
	}

	static String getSchemeNameFromPath(String filePath) {
		return new Path(filePath).removeFileExtension().lastSegment();
	}

	///////////////////////////////////////////////////////////////////////////////////
	
	public static String getDefaultConfigurationFile(String sdevLabel) throws MLException {
		Map<String, String> preCfgs = VDSManager.instance().getVDSClient().getPredefinedConfigurationFiles();
		// Returns null when the client's map has no entry for sdevLabel.
		return preCfgs.get(sdevLabel);
	}
	
	public static List<ActionBindingsScheme> getPredefinedSchemes(String sdevLabel) throws MLException {
		List<ActionBindingsScheme> result = new ArrayList<ActionBindingsScheme>();
		
		// The order of the result follows the map's key iteration order.
		Map<String, String> preCfgs = VDSManager.instance().getVDSClient().getPredefinedConfigurationFiles();
		
		// Iterate through devices
		for (String devLabel : preCfgs.keySet())
		{
			// Only same devices, or controller to peripheral (cross-destination)
			if (devLabel.equals(sdevLabel) || (SparseDeviceConstants.isControllerPeripheralByLabel(devLabel) &&
				 SparseDeviceConstants.isControllerPeripheralByLabel(sdevLabel))) 
			{
				// A configuration qualifies when its label matches exactly, or when both labels
				// pass isControllerPeripheralByLabel. The constructor then names it Default or
				// after its own label.
				result.add(new ActionBindingsScheme(preCfgs.get(devLabel), devLabel, sdevLabel));
			}
		}

		return result;
	}
}
