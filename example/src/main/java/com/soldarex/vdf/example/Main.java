package com.soldarex.vdf.example;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The start of the plug-ins: boots the host with the stand-in SDK as install area ("vdf.sdk",
 * the layout is found from there) and the work folder ("vdf.work"), hands on the command line
 * (so "-devrel" reaches the core's Activator), logs what the core reports, has the core start the
 * VDS and shows the devices' property sheets and the control panels in a window (with the
 * stylesheets of the light theme) until it is closed.
 */
public class Main {
	static final String THEME = "theme.light";

	public static void main(String[] args) throws Exception {
		// Canonical paths make the area URIs absolute whatever the working directory.
		File sdk = new File(System.getProperty("vdf.sdk", "stubs/sdk")).getCanonicalFile();
		File work = new File(System.getProperty("vdf.work", "work")).getCanonicalFile();
		BundleContext context = Host.start(args, new File(sdk, "VirtualDevice"), work);
		// The hook stops the VDS before the framework, since stopServer loads the manager class
		// from the core bundle, which needs the framework still running.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stopServer(context);
				EclipseStarter.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));

		Bundle core = Host.getBundle(context, "com.soldarex.vdf.core");
		Class<?> activator = core.loadClass("com.soldarex.vdf.core.Activator");
		// For any state other than ACTIVE, the raw state constant is printed.
		System.out.println("Core bundle state: " + (core.getState() == Bundle.ACTIVE ? "ACTIVE" : core.getState()));
		System.out.println("Internal device: " + activator.getField("isInternalDevice").get(null));
		// The core's classes live in its bundle class loader, not this one, so they are reached
		// only by reflection.
		Object manager = core.loadClass("com.soldarex.vdf.core.VDSManager").getMethod("instance").invoke(null);
		for (String getter : new String[] { "getVdExePath", "getVdDataPath", "getVdPackagePath" }) {
			System.out.println(getter + ": " + manager.getClass().getMethod(getter).invoke(manager));
		}

		// The server is started and its devices listed before the window is built, so that sheets
		// finds the sparse devices.
		startServer(context);
		// Platform.startup may be called only once per JVM. The runnable runs on the JavaFX
		// thread.
		Platform.startup(() -> {
			try {
				Stage stage = new Stage();
				stage.setTitle("Virtual Device");
				stage.setScene(new Scene(sheets(context), 900, 700));
				stylesheets(context, THEME).forEach(stage.getScene().getStylesheets()::add);
				// Closing the window is the only way out. System.exit runs the shutdown hook,
				// which stops the VDS and the framework.
				stage.setOnHidden(event -> System.exit(0));
				stage.show();
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		});
		// Blocks the main thread forever so the process stays up until System.exit.
		Thread.currentThread().join();
	}

	/** Has the core start the VDS and list its sparse devices */
	static void startServer(BundleContext context) throws Exception {
		Object manager = Host.getBundle(context, "com.soldarex.vdf.core").loadClass("com.soldarex.vdf.core.VDSManager").getMethod("instance").invoke(null);
		call(manager, "startVDServer");
		call(manager, "refreshSparseDevices");
	}

	/** Has the core stop the VDS, if it runs */
	static void stopServer(BundleContext context) throws Exception {
		Object manager = Host.getBundle(context, "com.soldarex.vdf.core").loadClass("com.soldarex.vdf.core.VDSManager").getMethod("instance").invoke(null);
		// stopVDServer is called only while the client is connected, so it is skipped if the
		// server never came up.
		if ((Boolean) call(call(manager, "getVDSClient"), "isConnected")) {
			call(manager, "stopVDServer");
		}
	}

	/**
	 * A tab per sparse device of the session and per control panel, holding the property sheet
	 * the properties view engine of the property-sheet bundle's e4 service context renders, and one
	 * with the sheet of the peripheral devices' key-bindings nodes. Runs on the JavaFX thread.
	 */
	static TabPane sheets(BundleContext context) throws Exception {
		Bundle bundle = Host.getBundle(context, "com.soldarex.vdf.propertysheet");
		Object services = bundle.loadClass("org.eclipse.e4.core.contexts.EclipseContextFactory").getMethod("getServiceContext", BundleContext.class)
				.invoke(null, bundle.getBundleContext());
		Object engine = call(services, "get", "com.soldarex.uidesigner.properties.PropertiesViewEngine");
		TabPane devices = new TabPane();
		Object deviceNodes = call(services, "get", "com.soldarex.vdf.propertysheet.model.SparseDeviceModelNodes");
		for (Object node : (List<?>) call(deviceNodes, "getDeviceNodes")) {
			devices.getTabs().add(sheet(engine, List.of(node), (String) call(call(node, "getNodeType"), "getLabel")));
		}
		TabPane panels = new TabPane();
		// Each map key is the control panel's name and becomes its tab label.
		Map<?, ?> panelNodes = (Map<?, ?>) call(call(services, "get", "com.soldarex.vdf.propertysheet.model.ControlPanelModel"), "getActiveModelNodes");
		for (Map.Entry<?, ?> panel : panelNodes.entrySet()) {
			panels.getTabs().add(sheet(engine, List.of(panel.getValue()), (String) panel.getKey()));
		}
		// All key-binding nodes go to one rendering as a single selection, unlike the one-node
		// selections above.
		Tab bindings = sheet(engine, call(deviceNodes, "getPeripheralActionNodes"), "Key bindings");
		TabPane tabs = new TabPane(new Tab("Sparse devices", devices), new Tab("Control panels", panels), bindings);
		tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		return tabs;
	}

	private static Tab sheet(Object engine, Object selection, String label) throws Exception {
		VBox sheet = new VBox();
		sheet.setStyle("-fx-padding: 8px;");
		Object rendering = call(engine, "render", selection, sheet);
		ScrollPane scroll = new ScrollPane(sheet);
		scroll.setFitToWidth(true);
		Tab tab = new Tab(label, scroll);
		tab.setOnClosed(event -> call(rendering, "dispose"));
		return tab;
	}

	/** The URLs of the registered stylesheets that apply to the theme */
	static List<String> stylesheets(BundleContext context, String themeId) throws Exception {
		Bundle bundle = Host.getBundle(context, "com.soldarex.vdf.propertysheet");
		Class<?> theme = bundle.loadClass("org.eclipse.fx.ui.services.theme.Theme");
		Object themeObject = Proxy.newProxyInstance(theme.getClassLoader(), new Class<?>[] { theme },
				(proxy, method, args) -> method.getName().equals("getId") ? themeId : method.invoke(themeId, args));
		BundleContext services = bundle.getBundleContext();
		// getServiceReferences gives null, not an empty array, when no stylesheet is registered.
		ServiceReference<?>[] references = services.getServiceReferences("org.eclipse.fx.ui.services.theme.Stylesheet", null);
		return references == null ? List.of() : Arrays.stream(references).map(services::getService)
				.filter(stylesheet -> (Boolean) call(stylesheet, "appliesToTheme", themeObject))
				.map(stylesheet -> ((URL) call(stylesheet, "getURL", themeObject)).toExternalForm()).toList();
	}

	/** Calls the public method of that name that takes the arguments (the classes of the bundles are not ours) */
	static Object call(Object target, String name, Object... args) {
		try {
			// getMethods lists only public methods, inherited ones included. The first whose name
			// and arguments fit is used, so with overloads that fit equally the order decides.
			for (Method method : target.getClass().getMethods()) {
				if (method.getName().equals(name) && takes(method.getParameterTypes(), args)) {
					// Without this, invoking a public method declared in a non-public
					// implementation class fails with IllegalAccessException.
					method.setAccessible(true);
					return method.invoke(target, args);
				}
			}
		} catch (ReflectiveOperationException e) {
			// The message names the exception the target method threw, not the
			// InvocationTargetException around it.
			throw new IllegalStateException(name + ": " + (e.getCause() != null ? e.getCause() : e), e);
		}
		throw new IllegalArgumentException("No method " + name + " of " + target.getClass().getName() + " takes " + List.of(args));
	}

	private static boolean takes(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// A null argument fits any parameter. A primitive parameter never fits, since
			// isInstance is false for primitive classes.
			if (args[i] != null && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
