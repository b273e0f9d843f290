/*
 * Runs the VDCLI command-line tool as a child process and turns its text output into Java lists. A
 * lazily created singleton resolves the executable path once. Every public operation builds an
 * option list and passes it through the synchronized invokeVDCLI. That method adds either the
 * session's logging parameters or a fixed verbosity flag, depending on whether parsable output was
 * requested. Channel listings are read back line by line by small state machines that switch
 * section on header lines and fill lists supplied by the caller.
 */
package com.soldarex.vdf.core.launcher;

import com.soldarex.vdf.core.MLException;
import com.soldarex.vdf.core.VDSManager;
import com.soldarex.vdf.core.utils.CommandExecutor;
import com.soldarex.vdf.core.utils.OSUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.util.Pair;

import org.eclipse.core.runtime.Path;

public class VDCLIAccessor {

	/**
	 * Volatile so the double-checked locking in instance() never hands another thread a partly
	 * constructed accessor.
	 */
	private static volatile VDCLIAccessor instance = null;
	private String vdcliExe = null;
	private String workingDir = null;

	/**
	 * Joins the executable directory reported by VDSManager with the platform-specific VDCLI file
	 * name. An MLException here aborts construction and leaves the singleton null, so a later
	 * instance() call tries again.
	 */
	private VDCLIAccessor() throws MLException {
		
		String vdcliName = OSUtils.getExeName("VDCLI");
		String path = VDSManager.instance().getVdExePath();
		vdcliExe = new Path(path).append(vdcliName).toString();
	
	}

	public static VDCLIAccessor instance() throws MLException {
		if (instance == null) {
			synchronized (VDCLIAccessor.class) {
				// This second null check inside the lock stops two threads that both saw null from
				// each creating an accessor.
				if (instance == null) {
					instance = new VDCLIAccessor();
				}
			}
		}
		return instance;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// CLI entry point

	public synchronized String invokeVDCLI(String... options) throws MLException {
		// Synchronized on the accessor, so calls from different threads run the tool one at a
		// time.
		ArrayList<String> cmdLine = new ArrayList<String>();
		cmdLine.add(vdcliExe);
		List<String> optionsList = Arrays.asList(options);
		// Only the exact tokens "-P" or "--parsable-output" count here. Human-readable calls get
		// the session's logging parameters, and parsable calls get "-V1" in their place.
		if (!optionsList.contains("-P") && !optionsList.contains("--parsable-output")) {
			cmdLine.addAll(VDSManager.instance().getSession().getLogParametersProperty().get());
		} else {
			cmdLine.add("-V1"); // level-1 verbosity for parsable output
		}

		// Null and empty options are dropped, which lets callers pass "" as a placeholder for an
		// omitted flag. The executable comes first, then the logging or verbosity arguments, then
		// the caller's options in their given order.
		for (String option : options) { 
			if (option != null && ! option.isEmpty()) cmdLine.add(option);
		}
		String stdout = CommandExecutor.invokeCmd(cmdLine, workingDir, VDSManager.instance().getVdExeEnv(),
				10);
		return stdout;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Server control

	public String getHelp() throws MLException {
		return invokeVDCLI("-h");
	}

	public void startServer() throws MLException {
		invokeVDCLI("-s", "-V-c", "-V+f");
	}

	public void restartServer() throws MLException {
		invokeVDCLI("-r", "-V+f", "-V-c");
	}

	public void killServer() throws MLException {
		invokeVDCLI("-k");
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Device channel mapping (per VD)

	public void listDeviceChannels(String deviceName, List<String> producers, List<String> observers) throws MLException {

		// Both lists are cleared before the tool runs, so if reading fails they hold only what
		// this call parsed before the error.
		producers.clear();
		observers.clear();

		String stdout = invokeVDCLI("-P", "-q", deviceName);
		BufferedReader reader = new BufferedReader(new StringReader(stdout));

		String line;
		boolean producerStart = false;
		boolean observerStart = false;

		try {
			// Example: the output lines "Producers:", "a", "Observers:", "b" give producers [a]
			// and observers [b]. Lines before either header are ignored, and every line is trimmed
			// before it is compared or stored.
			while ((line = reader.readLine()) != null) {

				line = line.trim();
				if (line.equals("Producers:")) {
					producerStart = true;
					observerStart = false;
					continue;
				} else if (line.equals("Observers:")) {
					producerStart = false;
					observerStart = true;
					continue;
				}

				if (producerStart) {
					producers.add(line.trim());
				} else if (observerStart) {
					observers.add(line);
				}
			}
		} catch (IOException e) {
			throw new MLException("Error occured in reading output of ''VDCLI -q'' command. " + "\nReason: "
					+ e.getLocalizedMessage());
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Channel mapping table (global, sparse device centric)

	public void listChannelMapping(List<Pair<String, String>> producers,
			List<Pair<String, String>> observers) throws MLException {

		producers.clear();
		observers.clear();

		String stdout = invokeVDCLI("-P", "-l");
		parseChannelMappingOutput(stdout, producers, observers);
	}

	private void parseChannelMappingOutput(String stdout, List<Pair<String, String>> producers,
			List<Pair<String, String>> observers) throws MLException {
		BufferedReader reader = new BufferedReader(new StringReader(stdout));

		String line;
		boolean producerStart = false;
		boolean observerStart = false;

		try {
			while ((line = reader.readLine()) != null) {

				line = line.trim();
				// split drops trailing empty strings, so a line made only of commas yields zero
				// tokens. An empty line yields one empty token and falls into the single-token
				// branch.
				String[] lineTokens = line.split(",");
				if (lineTokens.length == 0)
					continue;

				// Single-token lines are skipped in all cases. Only a title starting with the
				// producer or observer map heading switches the current section.
				if (lineTokens.length == 1) {
					if (line.startsWith("Channel Producer Device Map")) {
						producerStart = true;
						observerStart = false;
						continue;
					} else if (line.startsWith("Channel Observer Device Map")) {
						producerStart = false;
						observerStart = true;
					}
					continue;
				}

				// skip table headers
				if (lineTokens[0].equals("Channel"))
					continue;

				// Only the first two columns are kept, each trimmed, and any further columns are
				// ignored. For example, "imu , dev1" in the producer section becomes Pair("imu",
				// "dev1").
				if (producerStart) {
					producers.add(new Pair<String, String>(lineTokens[0].trim(), lineTokens[1].trim()));
				} else if (observerStart) {
					observers.add(new Pair<String, String>(lineTokens[0].trim(), lineTokens[1].trim()));
				}
			}
		} catch (IOException e) {
			throw new MLException("Error occured in reading output of ''VDCLI -l'' command. " + "\nReason: "
					+ e.getLocalizedMessage());
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Application listing

	public String listMLSDKApplications(boolean forParsing) throws MLException {
		// When forParsing is false, the "" passed here is discarded by invokeVDCLI, so the tool
		// sees only "-a". The same holds for the other listing methods below.
		return invokeVDCLI("-a", forParsing ? "-P" : "");
	}

	public String listActiveDeviceApplications(boolean forParsing) throws MLException {
		return invokeVDCLI("-Q", forParsing ? "-P" : "");
	}

	public String listAvailableDeviceApplications(boolean forParsing) throws MLException {
		return invokeVDCLI("-O", forParsing ? "-P" : "");
	}

	public String launchDeviceApplication(String appName, String customLabel, List<String> sdevsToMap)
			throws MLException {
		
		List<String> cmdLine = new ArrayList<String>();

		// Launch app
		if (sdevsToMap != null && !sdevsToMap.isEmpty()) {
			// "-Rn" is chosen whenever there is at least one device to map, and null or empty
			// lists both give "-R". Example: ("app", null, [d1, d2]) builds -Rn app --map-device
			// d1 d2.
			cmdLine.add("-Rn");
		} else {
			cmdLine.add("-R");
		}
		
		cmdLine.add(appName);
		// The custom label, when given, goes right after the app name and before any mapped
		// devices.
		if (customLabel != null) {
			cmdLine.add(customLabel);
		}
		
		// Add sparse devices to map
		addDevicesToMapCmd(sdevsToMap, cmdLine);
		
		return invokeVDCLI(cmdLine.toArray(new String[cmdLine.size()]));
	}

	private void addDevicesToMapCmd(List<String> sdevNames, List<String> cmdLine) {
		if (sdevNames != null && !sdevNames.isEmpty()) {
			cmdLine.add("--map-device");
			for (String dev : sdevNames) {
				cmdLine.add(dev);
			}
		}
	}
	
	private void addDevicesToUnmapCmd(List<String> sdevNames, List<String> cmdLine) {
		if (sdevNames != null && !sdevNames.isEmpty()) {
			cmdLine.add("--unmap-device");
			for (String dev : sdevNames) {
				cmdLine.add(dev);
			}
		}
	}

	public String killDeviceApplication(String appLabel) throws MLException {
		// A null or empty appLabel is dropped by invokeVDCLI, leaving only "-T".
		return invokeVDCLI("-T", appLabel);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Other control

	public String listSparseDevices(boolean forParsing) throws MLException {
		return invokeVDCLI("-d", forParsing ? "-P" : "");
	}

	public String listChannels(boolean forParsing) throws MLException {
		return invokeVDCLI("-c", forParsing ? "-P" : "");
	}

	public void mapDeviceChannel(String deviceName, String[] channelNames, List<Pair<String, String>> producers,
			List<Pair<String, String>> observers) throws MLException {
		// Unlike listChannelMapping, this does not clear the output lists, so parsed rows are
		// appended to whatever they already hold.
		List<String> args = createMapChannelCmdLine("-M", deviceName, channelNames);
		String output = invokeVDCLI(args.toArray(new String[args.size()]));
		parseChannelMappingOutput(output, producers, observers);
	}

	public void unmapDeviceChannel(String deviceName, String[] channelNames, List<Pair<String, String>> producers,
			List<Pair<String, String>> observers) throws MLException {
		List<String> args = createMapChannelCmdLine("-U", deviceName, channelNames);
		String output = invokeVDCLI(args.toArray(new String[args.size()]));
		parseChannelMappingOutput(output, producers, observers);
	}

	public void mapAndUnmapDevices(List<String> sDevsToMap, List<String> sDevsToUnmap) throws MLException {
		
		List<String> cmdLine = new ArrayList<String>();
		// Unmap arguments are placed before map arguments. When both lists are null or empty, the
		// tool is not run at all.
		addDevicesToUnmapCmd(sDevsToUnmap, cmdLine);
		addDevicesToMapCmd(sDevsToMap, cmdLine);
		
		if (cmdLine.isEmpty()) return;
		invokeVDCLI(cmdLine.toArray(new String[cmdLine.size()]));
	}

	private List<String> createMapChannelCmdLine(String cmd, String deviceName, String[] channelNames) {
		List<String> args = new ArrayList<String>();
		args.add( "-P");
		args.add( cmd );

		// Each channel name is followed by the device name. For example, "-M", "dev" and [c1, c2]
		// give -P -M c1 dev c2 dev. channelNames must not be null.
		for(String channel : channelNames){
			args.add(channel);
			args.add(deviceName);
		}
		return args;
	}
	
	public String unmapAllChannels() throws MLException {
		// Returns the raw parsable output without parsing it into lists.
		return invokeVDCLI( "-P",  "-N");
	}
}
