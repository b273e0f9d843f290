/*
 * Stand-in for the maker's com.soldarex.common.core.mldb.MldbDeviceListTracker (bundle common.core,
 * not served), written from its callers in com.soldarex.vdf.core: it polls "mldb devices".
 */
package com.soldarex.common.core.mldb;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks the devices that mldb sees. The constructor starts a daemon thread that runs
 * <code>mldb devices</code> about every second and hands the whole list to the listener each time
 * it changes, the first time included.
 */
public class MldbDeviceListTracker {

	private static final long POLL_INTERVAL_MS = 1000;
	private static Logger logger = Logger.getLogger(MldbDeviceListTracker.class.getName());

	private final File mldbExecutable;
	private final Consumer<DeviceInfo[]> listener;
	/** The device lines of the last list handed to the listener; null before the first */
	private List<String> lastLines;

	public MldbDeviceListTracker(File mldbExecutable, Consumer<DeviceInfo[]> listener) {
		this.mldbExecutable = mldbExecutable;
		this.listener = listener;
		Thread thread = new Thread(this::track, "mldb device list tracker");
		thread.setDaemon(true);
		thread.start();
	}

	private void track() {
		while (true) {
			try {
				try {
					poll();
				} catch (IOException e) {
					// A failed run is skipped; the next poll tries again.
					logger.log(Level.FINE, "Failed to run " + mldbExecutable + " devices", e);
				}
				Thread.sleep(POLL_INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void poll() throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(mldbExecutable.getPath(), "devices");
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		Process process = pb.start();
		String stdout = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new IOException("exit code " + exitCode);
		}

		// The first line is a header; each further line is "<id><whitespace><state>".
		List<String> lines = new ArrayList<>();
		List<DeviceInfo> devices = new ArrayList<>();
		String[] allLines = stdout.split("\\R");
		for (int i = 1; i < allLines.length; i++) {
			String[] items = allLines[i].split("\\s");
			if (items.length != 2) {
				continue;
			}
			lines.add(allLines[i]);
			devices.add(new DeviceInfo(items[0], items[1]));
		}
		if (!lines.equals(lastLines)) {
			lastLines = lines;
			listener.accept(devices.toArray(new DeviceInfo[devices.size()]));
		}
	}
}
