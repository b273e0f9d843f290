package com.soldarex.vdf.example;

import java.io.File;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The start of the plug-ins: boots the host with the stand-in SDK as install area ("vdf.sdk",
 * the layout is found from there) and the work folder ("vdf.work"), hands on the command line
 * (so "-devrel" reaches the core's Activator), logs what the core reports and stays up until
 * closed.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		File sdk = new File(System.getProperty("vdf.sdk", "stubs/sdk")).getCanonicalFile();
		File work = new File(System.getProperty("vdf.work", "work")).getCanonicalFile();
		BundleContext context = Host.start(args, new File(sdk, "VirtualDevice"), work);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				EclipseStarter.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));

		Bundle core = Host.getBundle(context, "com.soldarex.vdf.core");
		Class<?> activator = core.loadClass("com.soldarex.vdf.core.Activator");
		System.out.println("Core bundle state: " + (core.getState() == Bundle.ACTIVE ? "ACTIVE" : core.getState()));
		System.out.println("Internal device: " + activator.getField("isInternalDevice").get(null));
		Object manager = core.loadClass("com.soldarex.vdf.core.VDSManager").getMethod("instance").invoke(null);
		for (String getter : new String[] { "getVdExePath", "getVdDataPath", "getVdPackagePath" }) {
			System.out.println(getter + ": " + manager.getClass().getMethod(getter).invoke(manager));
		}
		Thread.currentThread().join();
	}
}
