/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.common.utils.ResourceUtils, written from
 * its callers in com.soldarex.vdf.propertysheet: finds a file shipped in a bundle. Outside an OSGi framework
 * (plain class path, as in unit tests) the bundle's files are looked up on the class path.
 */
package com.soldarex.uidesigner.rcp.common.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public final class ResourceUtils {

	private ResourceUtils() {
	}

	/**
	 * The URL of path, relative to the bundle's root.
	 */
	public static URL getBundleURL(Bundle bundle, String path) throws IOException {
		return found(bundle.getEntry(path), bundle.getSymbolicName(), path);
	}

	/**
	 * The URL of path in the installed bundle with that symbolic name.
	 */
	public static URL getBundleURL(String bundleSymbolicName, String path) throws IOException {
		Bundle self = FrameworkUtil.getBundle(ResourceUtils.class);
		if (self == null || self.getBundleContext() == null) {
			return found(ResourceUtils.class.getClassLoader().getResource(path), bundleSymbolicName, path);
		}
		for (Bundle bundle : self.getBundleContext().getBundles()) {
			if (bundleSymbolicName.equals(bundle.getSymbolicName())) {
				return getBundleURL(bundle, path);
			}
		}
		throw new FileNotFoundException("No bundle " + bundleSymbolicName + " for " + path);
	}

	/**
	 * The URL of resourceName, relative to the package of anchor.
	 */
	public static URL getURL(Class<?> anchor, String resourceName) throws IOException {
		return found(anchor.getResource(resourceName), anchor.getName(), resourceName);
	}

	private static URL found(URL url, String where, String path) throws FileNotFoundException {
		if (url == null) {
			throw new FileNotFoundException(path + " not found in " + where);
		}
		return url;
	}
}
