package com.soldarex.vdf.example;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Boots Equinox in this process as the Eclipse application that loads the plug-ins would: every
 * bundle jar of the class path (and of the folder named by the "vdf.bundles" property) is
 * installed and started, the packages of the other jars (JavaFX, ...) are exported by the system
 * bundle.
 */
public class Host {

	/** Starts the framework with the install area in the SDK and the instance area in the work folder */
	public static BundleContext start(String[] args, File installArea, File workArea) throws Exception {
		List<File> jars = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			jars.add(new File(entry));
		}
		// listFiles gives null when the folder is missing or is not a directory, so the default
		// "bundles" folder is optional.
		File[] extra = new File(System.getProperty("vdf.bundles", "bundles")).listFiles();
		if (extra != null) {
			jars.addAll(List.of(extra));
		}

		List<File> bundles = new ArrayList<>();
		TreeSet<String> packages = new TreeSet<>();
		for (File jar : jars) {
			// Class-path folders such as build output directories are skipped; only jar files are
			// inspected.
			if (!jar.isFile() || !jar.getName().endsWith(".jar")) {
				continue;
			}
			try (JarFile jf = new JarFile(jar)) {
				// A jar with no manifest, or a manifest without Bundle-SymbolicName, counts as a
				// plain library and its packages are exported by the system bundle instead.
				String bsn = jf.getManifest() == null ? null : jf.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
				if (bsn == null) {
					addPackages(jf, packages);
				} else if (!bsn.startsWith("org.eclipse.osgi;") && !bsn.equals("org.eclipse.osgi")) {
					bundles.add(jar);
				}
			}
		}

		Map<String, String> props = new HashMap<>();
		props.put("osgi.install.area", installArea.toURI().toString());
		props.put("osgi.instance.area", new File(workArea, "workspace").toURI().toString());
		props.put("osgi.configuration.area", new File(workArea, "configuration").toURI().toString());
		props.put("osgi.framework", EclipseStarter.class.getProtectionDomain().getCodeSource().getLocation().toString());
		props.put("osgi.clean", "true");
		props.put("eclipse.ignoreApp", "true");
		props.put("osgi.noShutdown", "true");
		// The TreeSet keeps the list sorted and free of duplicates when several jars share a
		// package.
		props.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, String.join(",", packages));
		// JAXB as the JRE gave it: every bundle loads javax.xml.bind from the class path, as does
		// the runtime that JAXBContext finds there
		props.put("osgi.parentClassloader", "app");
		props.put(Constants.FRAMEWORK_BOOTDELEGATION, "javax.xml.bind,javax.xml.bind.*");
		EclipseStarter.setInitialProperties(props);
		BundleContext context = EclipseStarter.startup(args, null);

		List<Bundle> installed = new ArrayList<>();
		for (File jar : bundles) {
			// All bundles are installed before any is started so each can resolve against all the
			// others. "reference:" makes Equinox use the jar in place without copying it.
			installed.add(context.installBundle("reference:" + jar.toURI()));
		}
		for (Bundle b : installed) {
			// Fragments cannot be started; they attach to their host.
			if (b.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				// Lazy bundles are only marked for activation here and activate when a class is
				// first loaded from them.
				b.start(Bundle.START_ACTIVATION_POLICY);
			}
		}
		return context;
	}

	/** Returns the started bundle with the given symbolic name, or null */
	public static Bundle getBundle(BundleContext context, String symbolicName) {
		for (Bundle b : context.getBundles()) {
			// The first bundle with the name wins, so with two versions installed the framework's
			// listing order decides.
			if (b.getSymbolicName().equals(symbolicName)) {
				return b;
			}
		}
		return null;
	}

	private static void addPackages(JarFile jar, TreeSet<String> packages) throws IOException {
		for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements();) {
			String name = e.nextElement().getName();
			int slash = name.lastIndexOf('/');
			// For example "javafx/scene/Node.class" adds "javafx.scene". A slash at 0 or none
			// means the default package, which cannot be exported, and META-INF entries such as
			// multi-release versions are left out.
			if (name.endsWith(".class") && slash > 0 && !name.startsWith("META-INF")) {
				packages.add(name.substring(0, slash).replace('/', '.'));
			}
		}
	}
}
