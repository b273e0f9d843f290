/*
 * Bundles a started process with its command arguments and the two threads that read its stdout
 * and stderr, so callers can wait for it, kill it or reach its output readers.
 * CommandExecutor.launchExecutable creates these objects.
 */
package com.soldarex.vdf.core.utils;

import com.soldarex.vdf.core.MLException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LaunchedProcess {
	private List<String> cmdArgs;
	private Process process;
	private StreamReaderThread stdOutReaderThread;
	private StreamReaderThread stdErrReaderThread;

	public LaunchedProcess(List<String> args, Process process, StreamReaderThread stdOutReaderThread, StreamReaderThread stdErrReaderThread) {
		cmdArgs = args;
		this.process = process;
		this.stdOutReaderThread = stdOutReaderThread;
		this.stdErrReaderThread = stdErrReaderThread;
	}

	public Process getProcess() {
		return process;
	}

	public StreamReaderThread getStdOutReaderThread() {
		return stdOutReaderThread;
	}

	public StreamReaderThread getStdErrReaderThread() {
		return stdErrReaderThread;
	}

	/**
	 * A process is forcibly destroyed only while it is alive; once it has exited, this call does
	 * nothing.
	 */
	public void Kill() {
		if (this.process.isAlive()) {
			this.process.destroyForcibly();
		}
	}

	/**
	 * Wait for this process to exit
	 * @param timeout in seconds
	 * @throws InterruptedException
	 * @throws MLException if the process does not exit before time out
	 */
	public int waitForExit(int timeout) throws InterruptedException, MLException {
		// With a timeout of zero or less, waitFor returns at once, so a process still running is
		// killed and reported as timed out. On timeout the process is destroyed before MLException
		// is thrown, and stopping the reader threads is left to the caller.
		boolean succeed = this.process.waitFor(timeout, TimeUnit.SECONDS);
		if (succeed) {
			return this.process.exitValue();
		}
		else {
			this.process.destroyForcibly();
			throw new MLException(String.format("Time out waiting for command \"%s\" to finish.", Arrays.toString(cmdArgs.toArray(new String[0]))));
		}
	}

}
