package com.soldarex.vdf.propertysheet.model;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator of the property sheet bundle: keeps the bundle context for the classes that load
 * the bundle's files (ModelsProvider) or name the bundle in a status (SparseDeviceNodeProperty).
 */
public class Activator implements BundleActivator {

	/** The bundle context while the bundle is started, null otherwise */
	private static BundleContext context;

	/** Returns the bundle context; null before start and after stop */
	public static BundleContext getContext() {
		// Callers such as ModelsProvider call getBundle() on the result, so they need the bundle
		// to be started.
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// The context is cleared on stop so that no stale context is handed out.
		context = null;
	}
}
