/*
 * Keeps one process-wide list of connected physical devices and runs the ZI server app on a chosen
 * device through mldb and the VD CLI accessor. Device updates arrive through a tracker callback
 * and are compared as sets with the stored list. Only a real change replaces the list and notifies
 * listeners with the old and new sets. The device list and the listener list each lock on their
 * own monitor, and listeners are called from a copy. Starting the server runs stop, an optional
 * install, launch, a retried connect and then device mapping, in that order.
 */
package com.soldarex.vdf.core;

import com.soldarex.common.core.mldb.DeviceInfo;
import com.soldarex.common.core.mldb.MldbDeviceListTracker;
import com.soldarex.vdf.core.launcher.VDCLIAccessor;
import com.soldarex.vdf.core.model.PhysicalDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

public class PhysicalDeviceManager {

    /**
     * Guarded by its own monitor; notification iterates a copy, so a listener may add or remove
     * listeners inside its callback.
     */
    private List<IPhysicalDeviceListener> phyDeviceListeners = new ArrayList<>();
    /**
     * Last accepted device list; every read and write locks on this list object itself.
     */
    private List<PhysicalDevice> devices = new ArrayList<>();
    /**
     * Created on the first refreshDeviceList call and reused by every later call.
     */
    private MldbDeviceListTracker physicalDeviceTracker;

    /**
     * Key looked up in the session's per-app sparse device map to decide whether the ZI server is
     * connected.
     */
    public static final String ML1_ZI_SERVER_LABEL = "ML1";

	private static volatile PhysicalDeviceManager instance;
	private static Logger logger = LoggerCreator.createLogger(PhysicalDeviceManager.class);

    private PhysicalDeviceManager() {
	}

	/**
	 * Double-checked locking; the volatile field makes the fully built instance visible to threads
	 * that skip the lock.
	 */
	public static PhysicalDeviceManager instance() {
		if (instance == null) {
			synchronized (PhysicalDeviceManager.class) {
				if (instance == null) {
                    instance = new PhysicalDeviceManager();
                }
			}
		}
		return instance;
	}

    public void addDeviceListener(IPhysicalDeviceListener l) {
        synchronized (phyDeviceListeners) {
            phyDeviceListeners.add(l);
        }
    }
    public void removeDeviceListener(IPhysicalDeviceListener l) {
        synchronized (phyDeviceListeners) {
            phyDeviceListeners.remove(l);
        }
    }

    /**
     * Listeners get read-only views, so none can alter the sets the others see; the listener copy
     * is taken under the lock and the callbacks run outside it.
     */
    private void notifyDeviceListChange(Set<PhysicalDevice> oldSet, Set<PhysicalDevice> newSet) {
        oldSet = Collections.unmodifiableSet(oldSet);
        newSet = Collections.unmodifiableSet(newSet);
        List<IPhysicalDeviceListener> currentListeners;
        synchronized (phyDeviceListeners) {
            currentListeners = new ArrayList<IPhysicalDeviceListener>(phyDeviceListeners);
        }
        for (IPhysicalDeviceListener l: currentListeners) {
            l.deviceListChanged(oldSet, newSet);
        }
    }

    public void refreshDeviceList() throws MLException {
        if (physicalDeviceTracker == null) {
            // If any entry's state is "offline", the callback returns before handleNewDeviceList,
            // so the stored list stays as it was; for example, A online plus B offline changes
            // nothing.
            physicalDeviceTracker = new MldbDeviceListTracker(new File(MLSDKManager.getMldbExe()), newDeviceArray -> {
                List<PhysicalDevice> newList = new ArrayList<PhysicalDevice>();
                for (DeviceInfo d: newDeviceArray) {
                    if (d.state.equals("offline")) {
                        //skip this update while any device is offline
                        return;
                    }
                    newList.add(new PhysicalDevice(d.deviceID));
                }
                handleNewDeviceList(newList);
            });
        }
    }

    /**
     * The comparison ignores order: [A, B] followed by [B, A] counts as no change and notifies no
     * one. On a change, the stored list takes newList in the order it came.
     */
    private void handleNewDeviceList(List<PhysicalDevice> newList) {
        Set<PhysicalDevice> newSet = new HashSet<PhysicalDevice>(newList);
        Set<PhysicalDevice> oldSet;
        synchronized(devices) {
            oldSet = new HashSet<PhysicalDevice>(devices);
        }
        boolean changed = false;
        if (newSet.size() != oldSet.size()) {
            changed = true;
        } else {
            changed = !newSet.equals(oldSet);
        }
        if (changed) {
            synchronized (devices) {
                devices.clear();
                devices.addAll(newList);
            }
            // Called after the devices lock is released, so listeners can call getDevices without
            // contention.
            notifyDeviceListChange(oldSet, newSet);
        }
    }
    /**
     * Passing an empty old set makes every current device look newly added, so listeners can
     * rebuild their state; the devices lock is held while the callbacks run.
     */
    public void refreshLiveDevices() {
        synchronized (devices) {
            Set<PhysicalDevice> newSet = new HashSet<PhysicalDevice>(devices);
            notifyDeviceListChange(new HashSet<PhysicalDevice>(), newSet);  
        }       
    }

    public List<PhysicalDevice> getDevices() {
        synchronized (devices) {
            return new ArrayList<PhysicalDevice>(devices);
        }
    }

    /**
     * Reads "mldb devices" output directly and neither stores the result nor notifies listeners. A
     * line such as "ABC123\tdevice" yields ABC123. Blank lines and lines that split into anything
     * other than two items, including lines with two whitespace characters in a row, are dropped.
     */
    public List<PhysicalDevice> detectDevices() throws MLException {
    	List<PhysicalDevice> ret = new ArrayList<PhysicalDevice>();
    	String stdout = MLDBAccessor.invokeMLDB("devices");

   		BufferedReader reader = new BufferedReader( new StringReader(stdout));
    	try {
    		reader.readLine(); //skip the header line
			String line;
			while( (line=reader.readLine()) != null ) {
				if (line.length() == 0) {
					continue;
				}
				String[] items = line.split("\\s");
				if (items.length != 2) {
					continue;
				}
				ret.add(new PhysicalDevice(items[0]));
			}
		} catch (IOException e) {
			throw new MLException("Failed to parse output of mldb command.", e);
		}
    	
    	return ret;
    }

	private void installZIServer(String deviceID) throws MLException {
		// Stays null when the signid query fails, and that null is what getZIServerMPK receives.
		String id = null;
		try {
			id = MLDBAccessor.invokeMLDB("-s", deviceID, "getprop", "ro.ml.build.signid");
		} catch (MLException e) {
			logger.warning("failed to fetch device signid");
		}
		String mpkPath = VDSManager.instance().getZIServerMPK(id);
		logger.info("Installing " + mpkPath);
		MLDBAccessor.invokeMLDB("-s", deviceID, "install", "-u", mpkPath);
	}

	private void launchZIServer(String deviceID) throws MLException {
		logger.info("Launching " + VDSManager.instance().getZIServerPackageName());
		MLDBAccessor.invokeMLDB( "-s",  deviceID, "launch", "-f", VDSManager.instance().getZIServerPackageName());
	}


	/**
	 * startZIServer keeps calling this until it stops throwing or the deadline passes.
	 */
	private void connectToZIServer(String deviceID) throws MLException {
		VDCLIAccessor.instance().invokeVDCLI("--device",deviceID,"--connect", "12345");
	}


	/**
	 * A plain substring match of the package name against the process list.
	 */
	private boolean isZIServerRunning(String deviceID) throws MLException {
		String output = MLDBAccessor.invokeMLDB( "-s",  deviceID, "ps");
		return output.contains(VDSManager.instance().getZIServerPackageName());
	}

	/**
	 * If the package is not in the process list, this returns false without consulting the
	 * session. The session check uses the fixed ML1 label, not deviceID.
	 */
	public boolean isZIServerConnectedToVDS(String deviceID) throws MLException {
		MLDBAccessor.checkDeviceIsUsable(deviceID);
		
		if(!isZIServerRunning(deviceID)) {
			return false;
		}
		
		return VDSManager.instance().getSession().getSparseDevicesPerApp().keySet().contains(PhysicalDeviceManager.ML1_ZI_SERVER_LABEL);
	}

	/**
	 * A substring match against the package list, like isZIServerRunning.
	 */
	private boolean isZIServerPackageInstalled(String deviceID) throws MLException {
		String output = MLDBAccessor.invokeMLDB( "-s",  deviceID, "packages");
		return output.contains(VDSManager.instance().getZIServerPackageName());
	}

	public void startZIServer(String deviceID, boolean forceReinstall, List<String> sDevsToMap, List<String> sDevsToUnmap) throws MLException {

		MLDBAccessor.checkDeviceIsUsable(deviceID);
		try {
			// Any running instance is disconnected and terminated first; errors are ignored
			// because there may be nothing to stop.
			stopZIServer(deviceID);
		} catch( MLException mlex ) {
			//ignore the error
		}

		if (forceReinstall || !isZIServerPackageInstalled(deviceID)) {
			installZIServer(deviceID);
		}

		launchZIServer(deviceID);

		// Attempts are spaced 500 ms apart, about twenty within the 10 s deadline; once the
		// deadline has passed, the latest connect failure is thrown.
		long timeout = System.currentTimeMillis() + 10000;
		MLException resultException = null;
		while(true) {
			try {
				connectToZIServer(deviceID);
				break; //success!
			} catch (MLException mleException) {
				resultException = mleException;
				if(System.currentTimeMillis() > timeout) {
					throw mleException;
				}
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupt ends the retry loop with the most recent connect failure.
				throw resultException;
			}
		}
		// A fixed 1.5 s pause comes before mapping; an interrupt only shortens it.
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}

		
		VDCLIAccessor.instance().mapAndUnmapDevices(sDevsToMap,sDevsToUnmap);
	}

	public void stopZIServer(String deviceID) throws MLException {
		// Disconnects before terminating, so the CLI link is closed before the app on the device
		// is ended.
		VDCLIAccessor.instance().invokeVDCLI("--device", deviceID, "--disconnect");
		logger.info("Terminating " + VDSManager.instance().getZIServerPackageName());
		MLDBAccessor.invokeMLDB( "-s", deviceID, "terminate", "-f", VDSManager.instance().getZIServerPackageName());
	}
}
