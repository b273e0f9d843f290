package com.soldarex.vdf.core;

import com.soldarex.vdf.core.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

import ml.cfg.ConfigurationSettings;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Class to store and retrieve app's own data (such as preferences like
 * custom labels, sparse devices configuration, and similar)
 */
public class AppDataStorage {
	
	private final Logger logger = LoggerCreator.createLogger(AppDataStorage.class);
	/** Eclipse's internal configuration node ("preference node") */
	private IEclipsePreferences prefRootNode;
	static AppDataStorage instance;
	
	/** list of sparse devices with a change in the configuration to save */
	private List<String> devicesWithChange = new ArrayList<String>();
	
	private final static String SUBNODE_DEVICE_LABEL = "DEVICE_LABEL";
	private final static String SUBNODE_KEYBINDING_SCHEME_FILES = "KEYBINDING_SCHEME_FILES";
	
	private AppDataStorage() {
		// Needs the bundle started, since the node is named after the bundle's symbolic name.
		prefRootNode = InstanceScope.INSTANCE.getNode(Activator.getContext().getBundle().getSymbolicName());
	}
	
	/** Singleton instance accessor */
	public static AppDataStorage instance() {
		// Lazy creation with no lock; two threads calling this first at the same time can each
		// build their own instance.
		if (instance == null) {
			instance = new AppDataStorage();
		}
		return instance;
	}
	
	/** Store custom label for device via preferences. */
	public void storeDeviceCustomLabel(String deviceID_arg, String customLabel_arg) throws MLException {
		Preferences prefs = prefRootNode.node(SUBNODE_DEVICE_LABEL);
		prefs.put(deviceID_arg, customLabel_arg);
		try {
			// Flushing the root node also writes the DEVICE_LABEL subnode, so the label is
			// persisted before this method returns.
			prefRootNode.flush();
		} catch (BackingStoreException e) {
			throw new MLException("Failed to store preference for \"" + deviceID_arg + "\"", e);
		}
	}

	/** Retrieve custom label for specified device (via preferences) or <code>null</code> if there is not one. */
	public String getDeviceCustomLabel(String deviceID) {
		Preferences prefs = prefRootNode.node(SUBNODE_DEVICE_LABEL);
		return prefs.get(deviceID, null);
	}

	/**
	 * Store scheme for action bindings for specified sparse device name (Scheme is
	 * the name of a file with a list of bindings per action-map-name.) Set to
	 * <code>null</code> to clear.
	 */
	public void storeActionBindingScheme(String sdevName_arg, String schemeFileName_arg) throws MLException {
		Preferences prefs = prefRootNode.node(SUBNODE_KEYBINDING_SCHEME_FILES);
		// A null scheme removes the key, so getActionBindingScheme returns null again afterwards.
		if (schemeFileName_arg == null) {
			prefs.remove(sdevName_arg);
		}
		else {
			prefs.put(sdevName_arg, schemeFileName_arg);
		}
		try {
			prefRootNode.flush();
		} catch (BackingStoreException e) {
			throw new MLException("Failed to store preference for \"" + sdevName_arg + "\"", e);
		}
	}

	/**
	 * Retrieve scheme for action bindings for specified sparse device name.
	 * Returns <code>null</code> if not available.
	 * @see #storeActionBindingScheme(String, String)
	 */
	public String getActionBindingScheme(String sdevName_arg) {
		Preferences prefs = prefRootNode.node(SUBNODE_KEYBINDING_SCHEME_FILES);
		return prefs.get(sdevName_arg, null);
	}
	
	
	/** Determine the file name of the .json file used to store configuration data for given sparse device name */
	private IPath getDeviceConfigurationFile(String sdevName_arg) {
		IPath path = MiscUtils.getWorkspaceLocation();	// <workspace>
		// For example, sparse device "foo" maps to <workspace>/devcfg/foo.json.
		return path.append("devcfg").append(sdevName_arg + ".json");
	}
	
	/** Try to load device configuration for specified sparse device */
	public List<ConfigurationSettings.ConfigurationSetting> loadDeviceConfiguration(String sdevName_arg) throws MLException {
		IPath path = getDeviceConfigurationFile(sdevName_arg);
		// A missing file returns null rather than an empty list, so callers must tell "no saved
		// configuration" apart from "nothing configured".
		if (!path.toFile().exists())
			return null;
		
		VDSClient client = VDSManager.instance().getVDSClient();
		if (!client.isConnected())
			throw new MLException("Connection to ML Remote server was lost.");
		return client.loadDeviceConfigurationFile(sdevName_arg, path.toOSString());
	}
	
	/** Request all sparse devices with dirty flag set to store their configuration. */
	public void saveConfigurationForDevices() {
		// save sparse device configuration of all sparse devices that have a change
		if (devicesWithChange.size() == 0)
			return;
		VDSClient client = VDSManager.instance().getVDSClient();
		if (!client.isConnected()) {
			logger.error("Failed to store configuration for sparse devices because connection to ML Remote Server was lost.");
			return;
		}
		List<String> devicesSaved = new ArrayList<String>();
		List<String> devicesToSave = new ArrayList<String>();
		// Copy under the lock so the slow save loop does not hold it, and so flags can change
		// while saving without breaking the iteration.
		synchronized (devicesWithChange) {
			devicesToSave.addAll(devicesWithChange);
		}
		for (String dev : devicesToSave) {
			IPath file = getDeviceConfigurationFile(dev);
			IPath path = file.removeLastSegments(1);
			if (!path.toFile().exists()) {
				try {
					path.toFile().mkdirs();
				} catch (Exception e) {
					logger.error("Failed to create directory \"" + path.toOSString() + "\".", e);
					// mkdirs reports failure by returning false, not by throwing, so a directory
					// that cannot be created falls through to the save call and fails there.
					continue;
				}
			}
			try {
				client.saveDeviceConfigurationFile(dev, file.toOSString());
			} catch (MLException e) {
				logger.error("Failed to store configuration for sparse device \"" + dev + "\"", e);
				continue;
			}
			devicesSaved.add(dev);
		}
		// Only successful saves clear their dirty flag; failed devices stay queued for the next
		// call. A change made during the save is cleared too.
		devicesSaved.stream().forEach(device -> setDeviceConfigurationChanged(device, false));
	}

	/** Set or reset dirty flag for device configuration (to indicate the need to save it when possible/permitted/ready) */
	public void setDeviceConfigurationChanged(String sdevName_arg, boolean changed_arg) {
		synchronized (devicesWithChange) {
			if (changed_arg) {
				// Keeps the list free of duplicates, so a single remove clears a device.
				if (!devicesWithChange.contains(sdevName_arg)) {
					devicesWithChange.add(sdevName_arg);
				}
			} else {
				devicesWithChange.remove(sdevName_arg);
			}
		}
	}
}
