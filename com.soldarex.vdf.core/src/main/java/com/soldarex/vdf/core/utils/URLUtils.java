/*
 * Turns Eclipse platform and bundle URLs into local file paths or file URLs through FileLocator.
 * Failures in the bundle lookups are reported as CoreException tagged with the bundle's symbolic
 * name.
 */
package com.soldarex.vdf.core.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class URLUtils {

	public static File resolveToFile(URL platformURL) throws IOException {
		URL url = FileLocator.toFileURL(platformURL);
		try {
			// toURI fails on file URLs with unescaped characters such as spaces, which
			// FileLocator.toFileURL can return. The fallback builds the File from the raw URL path
			// instead.
			return new File(url.toURI());
		}
		catch (URISyntaxException e) {
			String pathStr = url.getPath();
			IPath path = new Path(pathStr);
			return path.toFile();
		}
	}

	public static String getPluginFilePath(Bundle bundle, String pluginPath) throws CoreException {
		// The path is looked up inside the bundle, and toFileURL makes the entry available on the
		// file system so that a plain File path can be returned.
		URL url = FileLocator.find(bundle, new Path(pluginPath), null);
		try {
			File f = resolveToFile(url);
			return f.getPath();
		}
		catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, bundle.getSymbolicName(),
					"Failed to find file: " + pluginPath, e));
		}
	}

	/**
	 * Unlike getPluginFilePath, this returns the file URL as text without turning it into a File,
	 * so the result keeps its file: scheme.
	 */
	public static String getPluginFileURL(Bundle bundle, String pluginPath) throws CoreException {
		URL url = FileLocator.find(bundle, new Path(pluginPath), null);
		try {
			url = FileLocator.toFileURL(url);
			return url.toString();
		}
		catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, bundle.getSymbolicName(),
					"Failed to find file: " + pluginPath, e));
		}
	}
}
