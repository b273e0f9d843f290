/*
 * Detects the host operating system once, when the class loads, from the os.name system property,
 * and exposes the result as three static flags. Helpers use these flags to form executable names,
 * list running processes and choose the spelling of the PATH variable.
 */
package com.soldarex.vdf.core.utils;

import com.soldarex.vdf.core.MLException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OSUtils {

	public static final String OSName_Any = "Any";
	public static final String OSName_Linux = "Linux";
	public static final String OSName_Mac = "Mac";
	public static final String OSName_Windows = "Windows";

	public static boolean isWindows;
	public static boolean isOSX;
	public static boolean isLinux;

	static {
		checkOS();
	}

	private static void checkOS() {
		String os = System.getProperty("os.name").toLowerCase();
		isOSX = false;
		isLinux = false;
		isWindows = false;
		// The checks run in order, so a name containing mac or darwin counts as macOS before the
		// win test runs. A name matching none of the tests leaves all three flags false.
		if (os.contains("mac") || os.contains("darwin")) {
			isOSX = true;
		}
		else if (os.contains("win")) {
			isWindows = true;
		}
		else if (os.contains("nux")) {
			isLinux = true;
		}
	}

	/**
	 * Anything not detected as Windows or macOS, including an unrecognized system, is reported as
	 * Linux.
	 */
	public static String getOSName() {
		if (isWindows) {
			return OSName_Windows;
		}
		else if (isOSX) {
			return OSName_Mac;
		}
		else {
			return OSName_Linux;
		}
	}

	public static String getExeName(String exeBaseName) {
		String cmd = exeBaseName;
		if (OSUtils.isWindows) {
			cmd += ".exe";
		}
		return cmd;
	}

	public static String getRunningProcesses() throws MLException {
		List<String> cmdLine = new ArrayList<String>();
		if (OSUtils.isWindows) {
			cmdLine.add("tasklist");
		}
		else {
			cmdLine.add("ps");
			cmdLine.add("aux");
		}
		// Uses the parent environment and an 8-second timeout. The result is the raw text printed
		// by tasklist or ps aux.
		return CommandExecutor.invokeCmd(cmdLine, null, null, 8);
	}

	/**
	 * Computed on the first getPATHEnvName call and then reused for the rest of the run.
	 */
	private static String pathName = null;

	public static String getPATHEnvName() {
		if (pathName == null) {
			if (OSUtils.isWindows) {
				//Windows is case insensitive, so we just need to check to see whether it's Path or PATH
				final Map<String, String> env = System.getenv();
				// The spelling found in the environment is returned, so callers can use it as a
				// map key. If neither spelling is present, the fallback is PATH, and the assert
				// fires only when assertions are enabled.
				if (env.containsKey("Path")) {
					pathName = "Path";
				}
				else if (env.containsKey("PATH")) {
					pathName = "PATH";
				}
				else {
					pathName = "PATH";
					assert (false);
				}
			}
			else {
				pathName = "PATH";
			}
		}
		return pathName;
	}
}
