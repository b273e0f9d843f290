/*
 * Locates the MLSDK and ML Remote installation, builds the environment used to launch ML Remote
 * executables, and forwards server control, channel mapping and device or application queries
 * between VDCLIAccessor, VDSClient and the shared VDSSession. Every path getter first calls
 * ensureVDEnv, which runs layout detection once it succeeds and fills vdExePath, vdDataPath and
 * vdPackagePath as a side effect. The refresh methods parse VDCLI CSV output or client replies and
 * store the results in the session, which is the state this class shares with callers. Server
 * start, stop and restart keep the client connection and the session's running flag in step.
 */
package com.soldarex.vdf.core;

import com.soldarex.vdf.core.comms.AMessageManager;
import com.soldarex.vdf.core.comms.Timeout;
import com.soldarex.vdf.core.launcher.VDCLIAccessor;
import com.soldarex.vdf.core.model.ASparseDevice;
import com.soldarex.vdf.core.model.Channel;
import com.soldarex.vdf.core.model.ChannelDescriptor;
import com.soldarex.vdf.core.model.SparseDeviceType;
import com.soldarex.vdf.core.utils.CSVParser;
import com.soldarex.vdf.core.utils.MiscUtils;
import com.soldarex.vdf.core.utils.OSUtils;
import com.soldarex.vdf.core.utils.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.util.Pair;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.fx.core.Tuple;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

/**
 * Process-wide singleton; all state is per instance, except the feature tables, the logger and the
 * public executor.
 */
public class VDSManager {
	public static final String APPLICATION_NAME = "Magic Leap Remote";
	public static final String EXE_VDCLI = "VDCLI";
	public static final String EXE_MockML1SparseDevice = "MockML1SparseDevice";

	private static final String DEFAULT_VDSLogFileBase = "logfile";
	private static final String CONFIGURATION_FOLDER = "Configurations";
	private static final String SIMULATOR_MODE_CONFIGURATION_FILE = "SimulatorConfiguration.vdcfg";
	private static final String DEVICE_MODE_CONFIGURATION_FILE = "DeviceConfiguration.vdcfg";
	public static final String DEVICE_PROPERTY_MODEL_ID ="vdf";

	// version of the protocol used by the VDF for communicating w/ the VDS
	public static int getCurrentVDSProtocolVersion() {
		return 7;
	}

	/**
	 * The order of this array is the order callers get from getVisibleFeatures.
	 */
	private static final SparseDeviceType[] visibleFeatures = {SparseDeviceType.Audio, 
															SparseDeviceType.Headpose, 
															SparseDeviceType.EyeTracking, 
															SparseDeviceType.Gestures, 
															SparseDeviceType.HandTracking, 
															SparseDeviceType.LifecycleManager, 
															SparseDeviceType.Input,
															SparseDeviceType.VirtualRoomServer,
															SparseDeviceType.GraphicsView,
															SparseDeviceType.Meshing, 
															SparseDeviceType.Planes, 
															SparseDeviceType.Raycast,
															SparseDeviceType.PersistentCoordFrame};

	/**
	 * A subset of visibleFeatures, tested only through isExclusiveFeature.
	 */
	private static final SparseDeviceType[] exclusiveFeatures = {SparseDeviceType.GraphicsView,
															SparseDeviceType.Meshing, 
															SparseDeviceType.Planes, 
															SparseDeviceType.Raycast};
	
	/**
	 * volatile so that the double-checked locking in instance() never exposes a half-built object
	 * to another thread.
	 */
	private static volatile VDSManager instance;
	private VDSSession session = new VDSSession();
	/**
	 * The client targets AMessageManager's default server TCP address and is bound to the session
	 * in the constructor.
	 */
	private VDSClient client = new VDSClient(AMessageManager.instance().getDefaultServerTcpAddress());
	
	/**
	 * Stays null until setupEnvForVDCommands completes, so it also marks whether vdExePath,
	 * vdDataPath and vdPackagePath have been filled.
	 */
	private Map<String, String> vdExeEnv;
	private String vdExePath;
	/**
	 * A shared pool of three threads, public and static, so every user of the class draws on the
	 * same three workers.
	 */
	public static ExecutorService executor = Executors.newFixedThreadPool(3);

	private IPath vdDataPath;
	private IPath vdPackagePath;
	private static Logger logger = LoggerCreator.createLogger(VDSManager.class);

	private static final String ML_VDS_DATA_ENV = "ML_VDS_DATA";
	/**
	 * Replaces env's contents with the process environment plus library and tool paths, and
	 * records the layout folders in fields. Throws MLException when no MLSDK is found, when the
	 * chosen layout has no bin/VDCLI executable, or when tools/mldb is not a directory.
	 */
	private void setupEnvForVDCommands(Map<String, String> env) throws MLException{
		env.clear();
		env.putAll(System.getenv());
		// A local constant true, so every DEBUG-guarded log line below runs.
		boolean DEBUG = true;

		// Determine root: MLSDK and ML Remote.  The locations may be fixed in the installed relative to the running eclipse.
		// However, for R&D purposes the ML_VDS_DATA environment variable can be used to override the ML Remote layout.

		IPath mlsdkPath = null;
		IPath layoutPath = null;
		
		IPath uifPath;
		uifPath = findRunningEclipse();
		if (DEBUG) logger.info("---- UIFrontend App Location: " + uifPath);

		String metadataDir = ".metadata";
		String mlremoteDir = "VirtualDevice";
		String vdcliName = OSUtils.getExeName(EXE_VDCLI);
		
		// An MLSDK root is a directory whose .metadata subfolder exists and does not contain
		// version.ini.
		Function<IPath, Boolean> isMlsdkDir = (base) -> {
			File mlsdk = base.append(metadataDir).toFile();
			if (mlsdk.isDirectory() && !(new File(mlsdk, "version.ini").exists())) {
				return true;
			}
			return false;
		};

		// An ML Remote root is a directory holding bin/<VDCLI executable name>, with the platform
		// suffix supplied by OSUtils.getExeName.
		Function<IPath, Boolean> isRemoteDir = (base) -> {
			return base.append("bin").append(vdcliName).toFile().exists();
		};
	
		if (DEBUG) logger.info("---- Detecting layout: " + uifPath);
		// Walks up from the install location and stops at the first MLSDK root. Remote roots seen
		// on the way overwrite layoutPath, so the highest one below the MLSDK wins. With /s/VD/x
		// and .metadata in /s, it checks /s/VD/x, then /s/VD, which is taken if it has bin/VDCLI,
		// and then breaks at /s.
		IPath uifParent = uifPath;
		while (uifParent.segmentCount() > 0) {
			if (isMlsdkDir.apply(uifParent)) {
				if (DEBUG) logger.info("---- Detected MLSDK Location: " + uifParent);
				mlsdkPath = uifParent; break;
			} else {
				if (isRemoteDir.apply(uifParent)) {
					if (DEBUG) logger.info("---- ML Remote Location: " + uifParent);
					layoutPath = uifParent;
				}
				uifParent = uifParent.removeLastSegments(1);
			}
		}
		
		// MLSDK in the environment replaces the detected root only if it passes the same .metadata
		// test; otherwise it is logged and the detected root is kept.
		String mlsdkEnv = System.getenv("MLSDK");
		if (mlsdkEnv != null) {
			logger.info("---- Using MLSDK environment variable: " + mlsdkEnv);
			IPath userMlsdkPath = new Path(mlsdkEnv);
			if (isMlsdkDir.apply(userMlsdkPath)) {
				mlsdkPath = userMlsdkPath;
			} else {
				logger.error(String.format("Failed to find %s directory in %s: ignoring environment variable override MLSDK.", metadataDir, userMlsdkPath));
			}
		}
		
		if (mlsdkPath == null) {
			throw new MLException(String.format("Could not locate MLSDK either relative to installation (%s) or via environment variable MLSDK (%s).", uifPath, mlsdkEnv != null ? mlsdkEnv : "<unset>"));
		}
		
		// With no remote root found during the walk, the default is <mlsdk>/VirtualDevice, which
		// is checked further below.
		if (layoutPath == null) {
			layoutPath = mlsdkPath.append(mlremoteDir);
		}

		// ML_VDS_DATA may point at any folder inside a layout. The walk climbs until a folder
		// holds bin/VDCLI, and that folder replaces layoutPath.
		String mlVdsDataStr = System.getenv(ML_VDS_DATA_ENV);
		if (mlVdsDataStr != null) {
			if (DEBUG) logger.info("---- Using ML_VDS_DATA environment variable: " + mlVdsDataStr);
			IPath mlVdsDataParent = new Path(mlVdsDataStr);
			while (mlVdsDataParent.segmentCount() > 0) {
				if (!isRemoteDir.apply(mlVdsDataParent)) {
					mlVdsDataParent = mlVdsDataParent.removeLastSegments(1);
				} else {
					if (DEBUG) logger.info(String.format("Using ML Remote executables based on %s=%s", ML_VDS_DATA_ENV, mlVdsDataParent));
					layoutPath = mlVdsDataParent; 
					break;
				}
			}
			// The walk ends at the root only when no ancestor qualified (or when the root itself
			// is the layout), so in that case the override is reported as ignored.
			if (mlVdsDataParent.isRoot()) {
				logger.error(String.format("Failed to find VDCLI executable near %s: ignoring environment variable override %s.", mlVdsDataStr, ML_VDS_DATA_ENV));
			}
		}

		// The final check covers every source: the walk, the VirtualDevice default, or the
		// ML_VDS_DATA override.
		if (!isRemoteDir.apply(layoutPath)) {
			String msg;
			if (mlVdsDataStr != null) {
				msg = String.format("Failed to locate ML Remote layout in %s (as indicated by the environment variable '%s') or in the installation %s.", 
						mlVdsDataStr, ML_VDS_DATA_ENV, uifPath);
			} else {
				msg = String.format("Failed to locate ML Remote layout.  Make sure Lumin SDK layout in %s is correct or the environment variable '%s' is established.",
						uifPath, ML_VDS_DATA_ENV);
			}
			throw new MLException(msg);
		}
		
		// Fixed subfolders of the layout. The bin, data and device paths are stored in fields
		// below and served by the getters.
		IPath libPath = layoutPath.append("lib");
		IPath dataPath = layoutPath.append("data");
		IPath pkgPath = layoutPath.append("device");
		IPath binPath = layoutPath.append("bin");

		if (DEBUG) logger.info("---- Using binaries from: "+ binPath);
		vdDataPath = dataPath;
		vdExePath = binPath.toOSString();
		vdPackagePath = pkgPath;
		
		if (DEBUG) logger.info("---- Using MLSDK: "+ mlsdkPath);
		// The SDK root is passed to MLSDKManager before its mldb path is read for PATH further
		// down.
		MLSDKManager.setSDKPath(mlsdkPath.toOSString());
		IPath mldbPath = mlsdkPath.append("tools/mldb");
		if (!mldbPath.toFile().isDirectory()) {
			throw new MLException(String.format("Failed to find 'mldb' at %s.", mldbPath));
		}
		if (DEBUG) logger.info("---- Using MLDB at: "+ mldbPath);
		
		String vdLibPath = null;
		if (libPath.toFile().isDirectory()) {
			vdLibPath = libPath.toOSString();
		}
		
		// bin first, then lib only when it is a directory, each ending in a separator. On Linux
		// this gives, for example, "/r/bin:/r/lib:".
		String dllPaths = vdExePath + File.pathSeparator;
		if (null != vdLibPath) {
			dllPaths += vdLibPath + File.pathSeparator;
		}
		
		String existing = env.get(OSUtils.getPATHEnvName());
		if (null == existing) {
			existing = "";
		}

		// The new entries go in front of the inherited PATH so they are searched first, for
		// example "<mldb>:/r/bin:/r/lib:/usr/bin". When PATH is unset, the value ends with a bare
		// separator.
		String tmpPathStr = MLSDKManager.getMldbPath() + File.pathSeparator + dllPaths + existing;
		if (DEBUG) logger.info("---- " + OSUtils.getPATHEnvName() + ": " + tmpPathStr);
		env.put(OSUtils.getPATHEnvName(), tmpPathStr);
		
		// Set only when the inherited environment lacks it. An existing ML_VDS_DATA value passes
		// through unchanged, even when it named a folder inside the layout rather than data.
		existing = env.get(ML_VDS_DATA_ENV);
		if (existing == null) {
			env.put(ML_VDS_DATA_ENV, vdDataPath.toOSString());
			logger.info("---- " + ML_VDS_DATA_ENV + ": " + vdDataPath);
		}

		// On Linux and macOS the same folders are prepended to the loader search variable. Windows
		// relies on PATH alone.
		if (OSUtils.isLinux) {
			existing = env.get("LD_LIBRARY_PATH");
			if (null == existing) {
				existing = "";

			}
			tmpPathStr = dllPaths + existing;
			if (DEBUG) logger.info("---- LD_LIBRARY_PATH: " + tmpPathStr);
			env.put("LD_LIBRARY_PATH", tmpPathStr);
		} else if (OSUtils.isOSX) {
			existing = env.get("DYLD_LIBRARY_PATH");
			if (null == existing) {
				existing = "";
			}
			tmpPathStr = dllPaths + existing;
			if (DEBUG) logger.info("---- DYLD_LIBRARY_PATH: " + tmpPathStr);
			env.put("DYLD_LIBRARY_PATH", tmpPathStr);
		}
	}
	
	/**
	 * Resolves Platform's install-location URL to a file path, falling back to the raw URL path
	 * when resolution throws IOException. On macOS it drops the last three segments when there are
	 * more than three, so /a/b/c/d becomes /a.
	 */
	private static IPath findRunningEclipse() {
		// Location of the running eclipse.ini
		URL u = Platform.getInstallLocation().getURL();
		String vdfPathStr;
		try {
			vdfPathStr = URLUtils.resolveToFile(u).getAbsolutePath();
		} catch (IOException e) {
			vdfPathStr = u.getPath();
		}

		IPath vdfPath = new Path(vdfPathStr);
		if(OSUtils.isOSX) {
			if(vdfPath.segmentCount() > 3) {
				vdfPath = vdfPath.removeLastSegments(3);
			}
		}
		
		return vdfPath;
	}
	
	/**
	 * Returns <vdPath>/../lib/<platform folder> as an OS path when it exists, or null otherwise.
	 * Windows, macOS and everything else map to win64, osx and linux64.
	 */
	private static String getExtraLibPaths(String vdPath) {
		String platformDir;
		if (OSUtils.isWindows) {
			platformDir = "win64";
		} else if (OSUtils.isOSX) {
			platformDir = "osx";
		} else {
			platformDir = "linux64";
		}
		IPath extraLibPath = new Path(vdPath).append("../lib").append(platformDir);
		if (extraLibPath.toFile().exists()) {
			return extraLibPath.toOSString();
		}
		return null;
	}
	
	/**
	 * Private so that instances come only from instance(). The client must share this session.
	 */
	private VDSManager(){
		client.setSession(session);
	}

	/**
	 * The outer check skips locking once the instance exists. The inner check stops two threads
	 * that both saw null from creating two instances.
	 */
	public static VDSManager instance(){
		if(instance == null){
			synchronized(VDSManager.class){
				if(instance == null){
					instance = new VDSManager();
				}
			}
		}
		return instance;
	}

	public VDSSession getSession() {
		return session;
	}

	/**
	 * This and the other path getters may run layout detection on first use and throw MLException
	 * if it fails.
	 */
	public String getVdExePath() throws MLException {
		ensureVDEnv();
		return vdExePath;
	}
	
	public IPath getVdDataPath() throws MLException {
		ensureVDEnv();
		return vdDataPath;
	}
	
	public IPath getVdPackagePath() throws MLException {
		ensureVDEnv();
		return vdPackagePath;
	}

	public String getZIServerPackageName() {
		return "com.soldarex.zi_server";
	}

	public String getML1SparseDeviceAppName() {
		return "ML1SparseDevice";
	}

	/**
	 * The device counts as production when the trimmed, upper-cased signid starts with 2B22, so "
	 * 2b22ab" qualifies and null never does. With both MPKs present, the internal-device flag or a
	 * null signid forces devrel; otherwise production gets the base MPK and others get devrel.
	 * With either file missing, the base path is returned even if that file does not exist.
	 */
	public String getZIServerMPK(String signid) throws MLException {
		boolean isProductionDevice = signid != null && signid.trim().toUpperCase().startsWith("2B22");
		
		logger.info(isProductionDevice ? "Device is consumer" : "Device is R&D");
		
		IPath basePath = getVdPackagePath();
		String mpkName = getZIServerPackageName();
		
		String baseMpkPath = basePath.append(mpkName + ".mpk").toOSString();
		String devrelMpkPath = basePath.append(mpkName + ".devrel.mpk").toOSString();
		
		if (new File(baseMpkPath).exists() && new File(devrelMpkPath).exists()) {
			// Running with a production package.  Honor the internal R&D device flag to turn on the devrel package on R&D devices.
			logger.info("Running from release SDK (both signed ZI servers available)");
			String prodMpkPath = baseMpkPath;
			if (Activator.isInternalDevice || signid == null) {
				logger.info("Honoring -devrel flag for ZI server MPK selection");
				return devrelMpkPath;
			}
			if (isProductionDevice) {
				return prodMpkPath;
			} else {
				return devrelMpkPath;
			}
		} else {
			// Running with a devrel package.  Do no filtering but check the device sign id for sanity.
			if (isProductionDevice) {
				logger.warning("The current device appears to be a consumer device but the Lumin SDK appears to be an R&D build (the production ZI server MPK was not found).");
			}
			return baseMpkPath;
		}
	}
	
	/**
	 * The channel map files sit under data/ChannelMappings in the detected layout.
	 */
	public String getMockML1ChannelMapFile() throws MLException {
		return getVdDataPath().append("ChannelMappings/MockML1ChannelMap.json").toOSString();
	}
	
	public String getML1ChannelMapFile() throws MLException {
		return getVdDataPath().append("ChannelMappings/ML1ChannelMap.json").toOSString();
	}
	
	public String getDefaultRecordingPath() {
		return System.getProperty("user.home");
	}

	/**
	 * The map is built in a local and assigned only after setup succeeds, so a failed attempt
	 * leaves vdExeEnv null and the next call retries detection from scratch.
	 */
	public void ensureVDEnv() throws MLException {
		if (vdExeEnv == null) {
			Map<String, String> newEnv = new HashMap<>();
			setupEnvForVDCommands(newEnv);
			vdExeEnv = newEnv; 
		}
	}

	public Map<String, String> getVdExeEnv() throws MLException {
		ensureVDEnv();
		// Returns the cached map itself, so every caller sees the same instance.
		return vdExeEnv;
	}
	
	// Accessing the VDServer
	// ===============================
	
	public void startVDServer() throws MLException {
		// The server is marked RUNNING only after the connection succeeds within 5 seconds. A
		// failure to start or connect throws with the session state unchanged.
		VDCLIAccessor.instance().startServer();
		connectToServer();
		session.setVdServerRunning(VDSState.RUNNING, true);
	}

	private void connectToServer() throws MLException {
		client.connect(Timeout.seconds(5));
	}

	/**
	 * Device configurations are saved before the kill, and a failure to save aborts the stop. Kill
	 * errors are swallowed so that the client and session always end up disconnected and
	 * NOT_RUNNING.
	 */
	public void stopVDServer() throws MLException {
		AppDataStorage.instance().saveConfigurationForDevices();
		
		try {
			VDCLIAccessor.instance().killServer();
		} catch (MLException e) {
			// ignore
		}
		
		client.markDisconnected();
		session.setVdServerRunning(VDSState.NOT_RUNNING, true);
	}
	
	/**
	 * The session is flagged NOT_RUNNING before the restart and flagged RUNNING again only after
	 * the reconnect succeeds, so any failure in between leaves it NOT_RUNNING.
	 */
	public void restartVDServer() throws MLException {
		session.setVdServerRunning(VDSState.NOT_RUNNING, true);
		client.markDisconnected();
		VDCLIAccessor.instance().restartServer();
		client.reconnect(Timeout.seconds(5));
		session.setVdServerRunning(VDSState.RUNNING, true);
	}
	
	/**
	 * Reconnects only when the server runs but the client is not connected, and drops the
	 * connection when the server is down. Other states update the session only.
	 */
	public void refreshVDServerStatus() throws MLException {
		VDSState state = client.checkServerState();
		if (state == VDSState.RUNNING && !client.isConnected()) {
			connectToServer();
		} else if (state == VDSState.NOT_RUNNING) {
			client.markDisconnected();
		}
		session.setVdServerRunning(state, false);
	}

	public void mapChannels(String sdevName, String[] channelNames) throws MLException {
		doMapUnmap(true, sdevName, channelNames);
	}
	
	public void unmapChannels(String sdevName, String[] channelNames) throws MLException {
		doMapUnmap(false, sdevName, channelNames);
	}
	
	/**
	 * The accessor fills the empty producer and observer lists with (channel, device) pairs. These
	 * then replace the session's mapping caches entirely.
	 */
	private void doMapUnmap(boolean doMap, String sdevName, String[] channelNames) throws MLException {
		List<Pair<String, String>> producers = new ArrayList<Pair<String, String>>();
		List<Pair<String, String>> observers = new ArrayList<Pair<String, String>>();
		if (doMap) {
			VDCLIAccessor.instance().mapDeviceChannel(sdevName, channelNames, producers, observers);
		} else {
			VDCLIAccessor.instance().unmapDeviceChannel(sdevName, channelNames, producers, observers);
		}
		
		updateChannelMappingCache(producers, observers);
	}
	
	public void switchToVirtualDeviceMode() throws MLException {
		// -L loads the given channel map file into VDCLI.
		VDCLIAccessor.instance().invokeVDCLI("-L", getMockML1ChannelMapFile());
	}
	public void switchToZeroIterationMode() throws MLException {
		VDCLIAccessor.instance().invokeVDCLI("-L", getML1ChannelMapFile());
	}

	/**
	 * The session gets the flat list before reply addresses are requested. The per-app grouping
	 * turns A(app1), B(app1), C(app2) into {app1:[A,B], app2:[C]}.
	 */
	public void refreshSparseDevices() throws MLException {
		List<ASparseDevice> newList = doGetDevices();
		
		session.setSparseDevices(newList);

		// Pre-emptively fetch the sparse device reply address
		for (ASparseDevice device : newList) {
			client.getSparseDeviceRequestReplyAddress(device.getDescriptor().getName());
		}
		
		Map<String, List<ASparseDevice>> newMap = new HashMap<String, List<ASparseDevice>>();
		for (ASparseDevice sd : newList) {
			List<ASparseDevice> sdevices = newMap.get(sd.getHostApplication());
			if (sdevices == null) {
				sdevices = new ArrayList<ASparseDevice>();
				newMap.put(sd.getHostApplication(), sdevices);
			}
			sdevices.add(sd);
		}
		session.setSparseDevicesPerApp(FXCollections.observableMap(newMap));
	}

	public void refreshPotentialChannels(String sdeviceName) throws MLException {
		// Channel lists are fetched once per device. A device already in the producer map is
		// skipped, and both maps are written together below.
		if (session.potentialProducerChannelsProperty().containsKey(sdeviceName)) {
			return;
		}
		List<String> producers = new ArrayList<String>();
		List<String> observers = new ArrayList<String>();
		VDCLIAccessor.instance().listDeviceChannels(sdeviceName, producers, observers);
		session.potentialProducerChannelsProperty().put(sdeviceName, new HashSet<String>(producers));
		session.potentialObserverChannelsProperty().put(sdeviceName, new HashSet<String>(observers));
	}

	public SparseDeviceType[] getVisibleFeatures() {
		return visibleFeatures;
	}

	/**
	 * Linear scan using enum identity. Any value outside exclusiveFeatures, including null, yields
	 * false.
	 */
	public boolean isExclusiveFeature(SparseDeviceType feature) {
		for(SparseDeviceType t : exclusiveFeatures) {
			if (t == feature) return true;
		}
		return false;
	}

	public final List<Channel> getAllRegisteredChannels() throws MLException {
		List<Channel> allRegisteredChannels = new ArrayList<Channel>();
		String data = VDCLIAccessor.instance().listChannels(true);
		Vector<String[]> lines = CSVParser.parseString(data, true);
		for (String[] fields : lines) {
			// Only three-field rows are kept. The header row, whose first field is "Name", is
			// skipped, and rows of any other width are dropped silently.
			if (fields.length == 3 && !fields[0].equals("Name")) {
				allRegisteredChannels.add(new Channel(new ChannelDescriptor(fields[0], fields[1], fields[2])));
			}
		}
		return allRegisteredChannels;
	}

	public void refreshActiveDeviceApplications() throws MLException {
		String output = VDCLIAccessor.instance().listActiveDeviceApplications(true);
		String errMsg = "Unexpected output from command 'VDCLI --list-active-device-applications': \n" + output;

		Vector<String[]> lines = CSVParser.parseString(output, true);
		
		Map<String, String> apps = new HashMap<String, String>();
		// The first three parsed lines are skipped as preamble. Each later line must have exactly
		// two fields or the whole call throws, and a repeated first field keeps the later value.
		for (int i = 3; i < lines.size(); i++) {
			String[] line = lines.get(i);
			if(line.length != 2) {
				throw new MLException(errMsg);
			}
			apps.put(line[0], line[1]);
		}

		session.setActiveDeviceApplications(FXCollections.observableMap(apps));
	}

	public void refreshChannelMappingData() throws MLException {
		List<Pair<String, String>> producers = new ArrayList<Pair<String, String>>();
		List<Pair<String, String>> observers = new ArrayList<Pair<String, String>>();
		VDCLIAccessor.instance().listChannelMapping(producers, observers);
		updateChannelMappingCache(producers, observers);
	}

	public List<String> getAvailableDeviceApplication() throws MLException {
		String output = VDCLIAccessor.instance().listAvailableDeviceApplications(true);
		String errMsg = "Unexpected output from command 'VDCLI --list-available-device-applications': \n" + output;
		
		Vector<String[]> lines = CSVParser.parseString(output, true);
		// Output with only the two leading lines is treated as malformed, so an empty application
		// list throws instead of returning empty.
		if(lines.size() <= 2) {
			throw new MLException(errMsg);
		}

		List<String> ret = new ArrayList<String>();
		// Each line after the first two must hold exactly one field, the application name.
		for (int i = 2; i < lines.size(); i++) {
			String[] line = lines.get(i);
			if (line.length != 1) {
				throw new MLException(errMsg);
			}
			ret.add(line[0]);
		}
		
		return ret;
	}
	
	public void launchDeviceApplication(String appName, String customLabel, List<String> sDevsToMap) throws MLException {
		VDCLIAccessor.instance().launchDeviceApplication(appName, customLabel, sDevsToMap);
	}

	public void killDeviceApplication(String appLabel) throws MLException {
		client.killDeviceApplication(appLabel, Timeout.typical());
	}

	/**
	 * Each pair is (channel, device). Channels are grouped under the device, so
	 * [(c1,A),(c2,A),(c1,B)] becomes {A:{c1,c2}, B:{c1}}, and duplicate pairs collapse in the set.
	 */
	private void updateChannelMappingCache(List<Pair<String, String>> producers, List<Pair<String, String>> observers) {
		// -- Mapped channel cache
		Map<String, Set<String>> dev2ChannelMap = new HashMap<String, Set<String>>();
		for (Pair<String, String> pair : producers) {
			Set<String> channels = dev2ChannelMap.get(pair.getValue());
			if (channels == null) {
				channels = new HashSet<String>();
				dev2ChannelMap.put(pair.getValue(), channels);
			}
			channels.add(pair.getKey());
		}
		session.setMappedProducerChannels(dev2ChannelMap);
		
		dev2ChannelMap = new HashMap<String, Set<String>>();
		for (Pair<String, String> pair : observers) {
			Set<String> channels = dev2ChannelMap.get(pair.getValue());
			if (channels == null) {
				channels = new HashSet<String>();
				dev2ChannelMap.put(pair.getValue(), channels);
			}
			channels.add(pair.getKey());
		}
		session.setMappedObserverChannels(dev2ChannelMap);
	}

	public String getFullVDExePath(String exeBaseName) throws MLException {
		// Uses toString, which gives forward slashes, unlike the toOSString used for the other
		// paths here.
		return (new Path(getVdExePath()).append(OSUtils.getExeName(exeBaseName))).toString();
	}
	
	public String getSimulatorModeConfigFile() throws MLException {
		return getConfigFilePath(SIMULATOR_MODE_CONFIGURATION_FILE);
	}
	
	public String getDeviceModeConfigFile() throws MLException {
		return getConfigFilePath(DEVICE_MODE_CONFIGURATION_FILE);
	}
	
	private String getConfigFilePath(String fileName) throws MLException {
		ensureVDEnv();
		// Resolves to <layout>/data/Configurations/<fileName>.
		return (vdDataPath.append(CONFIGURATION_FOLDER).append(fileName)).toOSString();
	}
	
	private List<ASparseDevice> doGetDevices() throws MLException {
		return client.getSparseDevices();
	}

	public VDSClient getVDSClient() {
		return client;
	}
	
	public File getNewestVDSLogFile() throws MLException {
		// User may override log file name
		String userPath = null;
		
		// Note: We can only find the VDS Log file if we can communicate with the VDS server
		List<String> logParams = getVDSClient().getLogParameters();
		// Takes the value after "--logfile". A later occurrence overrides an earlier one, and a
		// trailing flag with no value is ignored.
		for (int i = 0; i < logParams.size(); ++i) {
			if ("--logfile".equals(logParams.get(i))) {
				if (i+1 < logParams.size()) {
					userPath = logParams.get(i+1);
				}
			}
		}

		File newest = null;
		if (userPath == null) {
			String stdout = VDCLIAccessor.instance().invokeVDCLI("--list-logs", "-P");
			// Each output line is trimmed and lines naming nothing on disk are skipped. If no
			// listed file exists, null is returned.
			for (String line : stdout.split("\n")) {
				File ent = new File(line.trim());
				if (ent.exists()) {
					// The last existing entry listed is taken as the newest
					newest = ent;
				}
			}
		} else {
			// Just use the user's log file name
			newest = new File(userPath);
		}
		
		return newest;
	}
	
	/**
	 * Never throws MLException. A missing or parentless file falls back to ~/.config/mlvds as the
	 * folder, and a missing name falls back to logfile.txt, so a bare "log.txt" keeps its name but
	 * gets the default folder.
	 */
	public Tuple<String, String> getVDSLogInfo() {
		File newest = null;
		try {
			newest = getNewestVDSLogFile();
		} catch (MLException e) {
			// Ignore; defaults will be applied below
		}
		String folder = null;
		String name = null;
		if (newest != null) {
			folder = newest.getParent();
			name = newest.getName();
		}
		if (folder == null || folder.isEmpty()) {
			folder = Paths.get(MiscUtils.getUserHomeDir(), ".config", "mlvds").toString();
		}
		if (name == null || name.isEmpty()) {
			name = DEFAULT_VDSLogFileBase + ".txt";
		}
		return new Tuple<>(folder, name);
	}
}
