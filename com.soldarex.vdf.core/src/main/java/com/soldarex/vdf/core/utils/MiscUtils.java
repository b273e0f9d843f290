/*
 * Groups small static helpers: a null-or-empty string test, building exception text, the Eclipse
 * workspace root location, the user home directory and a timestamp string.
 */
package com.soldarex.vdf.core.utils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class MiscUtils {

	public static boolean isEmpty(String str) {
		return (str == null) || (str.length() == 0);
	}

	/**
	 * Falls back to the exception's class name when it has no localized message. With
	 * showStackTrace, each frame is added on its own line as class.method -- file : line #n.
	 */
	public static String getExceptionMessage(Throwable e, boolean showStackTrace) {
		String msg = e.getLocalizedMessage();
		if (msg == null) {
			msg = e.getClass().getName();
		}
		if (showStackTrace) {
			msg += "\n\n";
			for (StackTraceElement ste : e.getStackTrace()) {
				msg += MessageFormat.format("{0}.{1} -- {2} : line #{3}\n",
						ste.getClassName(),
						ste.getMethodName(),
						ste.getFileName(),
						ste.getLineNumber());
			}
		}
		return msg;
	}

	public static IPath getWorkspaceLocation() {
		return ResourcesPlugin.getWorkspace().getRoot().getLocation();
	}

	public static String getUserHomeDir() {
		return System.getProperty("user.home");
	}

	public static String getTimeStamp() {
		// Four-digit year, month and day, a dash, then 24-hour hours, minutes and seconds in the
		// default time zone, so these strings sort in time order.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
		return sdf.format(new Date());
	}
}
