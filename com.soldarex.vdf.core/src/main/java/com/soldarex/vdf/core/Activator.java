package com.soldarex.vdf.core;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {

	/** The bundle context shared by all the bundle classes */
	private static BundleContext context;

	/** Returns the bundle context shared by all the bundle classes */
	public static BundleContext getContext() { return context; }

	/** True, if the application was started with "-ml_internal" or "-devrel" */
	public static boolean isInternalDevice;

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext bundleContext_arg) throws Exception {
		// The native library loads before the context is set, so if it fails the bundle starts
		// without a context and every later getContext() call returns null.
		System.loadLibrary("vdsIntf"); // Note: this may throw an UnsatisfiedLinkError
		context = bundleContext_arg;
		
		List<String> args = Arrays.asList(Platform.getCommandLineArgs());
		// Computed once at start; later changes to the command line are not seen, and the flag
		// stays false until start has run.
		isInternalDevice = (args.contains("-ml_internal") || args.contains("-devrel"));
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext bundleContext_arg) throws Exception {
		// After stop, newCoreException and the AppDataStorage constructor fail with a
		// NullPointerException because they dereference the context.
		context = null;
	}
	
	/** Return a new CoreException instance for specified message */
	public static CoreException newCoreException(String message_arg) {
		// Requires a started bundle: context is null before start and after stop.
		return new CoreException(new Status(IStatus.ERROR, context.getBundle().getSymbolicName(), message_arg));
	}
}
