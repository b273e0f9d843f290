package com.soldarex.vdf.core;

import com.soldarex.vdf.core.utils.CommandExecutor;

import java.util.ArrayList;

/** Provides access to the MLDB tool for direct interaction with MLDB and attached devices. */
public class MLDBAccessor {

	/**
	 * Launches the mldb executable with given options <br>
	 * Returns the output from mldb console
	 */
	public static String invokeMLDB(String... options) throws MLException {
		ArrayList<String> cmdLine = new ArrayList<String>();
		cmdLine.add(MLSDKManager.getMldbExe());

		for (String option : options) {
			cmdLine.add(option);
		}
		// The two nulls and the 15 are passed straight to CommandExecutor.invokeCmd; their meaning
		// is defined there.
		return CommandExecutor.invokeCmd(cmdLine, null, null, 15);
	}

	/** Checks if device is OK to be used. Throws MLException if device is not usable. */
	public static void checkDeviceIsUsable(String deviceID_arg) throws MLException {
		try {
			// "ps" serves only as a probe; its output is discarded and only failure matters.
			invokeMLDB("-s", deviceID_arg, "ps");
		} catch (MLException e) {
			throw new MLException("Device is not accessible.", e);
		}
	}

	/** Return log of the specified device. */
	public static String getDeviceLog(String deviceID_arg, String tag_arg) throws MLException {
		// "-d" is passed together with the tag, so tag_arg must not be null here.
		return invokeMLDB("-s", deviceID_arg, "log", "-d", tag_arg);
	}
}
