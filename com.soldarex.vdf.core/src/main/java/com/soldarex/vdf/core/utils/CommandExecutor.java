/*
 * Runs external commands as child processes and collects their output. launchExecutable starts the
 * process through ProcessBuilder and attaches one StreamReaderThread to stdout and one to stderr.
 * invokeCommand then waits with a timeout, stops both readers and copies what they gathered into
 * the caller's buffers. invokeCmd wraps this into a call that returns stdout when the exit code is
 * zero and otherwise throws MLException carrying stderr or stdout.
 */
package com.soldarex.vdf.core.utils;

import com.soldarex.vdf.core.MLException;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

public class CommandExecutor {

	private static Logger logger = LoggerCreator.createLogger(CommandExecutor.class);

	/**
	 * Invoke the command line and forward the standard output and error to the provided buffers
	 * 
	 * @param args
	 * @param workingDir
	 * @param environment
	 * @param timeout time out in seconds
	 * @param stdOutBuf
	 * @param stdErrBuf
	 * @return process exit code
	 * @throws MLException
	 */
	public static int invokeCommand(List<String> args, String workingDir, Map<String, String> environment, int timeout,
			StringBuilder stdOutBuf, StringBuilder stdErrBuf)
					throws MLException {
		// The readers already run when this returns, so output is drained while waitForExit
		// blocks. On timeout waitForExit kills the process and throws MLException, which still
		// passes through the finally block below.
		LaunchedProcess lp = launchExecutable(args, workingDir, environment);
		StreamReaderThread stdOutReader = lp.getStdOutReaderThread();
		StreamReaderThread stdErrReader = lp.getStdErrReaderThread();
		String cmdLine = Arrays.toString(args.toArray(new String[0]));
		try {
			return lp.waitForExit(timeout);
		}
		catch (InterruptedException e) {
			throw new MLException("Current thread is interrupted while waiting for the process to exit.", e);
		}
		finally {
			// An interrupt makes each reader stop once its stream has nothing ready. The join of
			// up to 4000 ms per reader gives it time to drain the remaining output before getData
			// is read, so the buffers are filled even when the wait failed.
			try {
				stdOutReader.interrupt();
				stdErrReader.interrupt();
				stdOutReader.join(4000);
				stdErrReader.join(4000);
				if (stdOutBuf != null) {
					stdOutBuf.append(stdOutReader.getData());
				}
				if (stdErrBuf != null) {
					stdErrBuf.append(stdErrReader.getData());
				}
			}
			catch (InterruptedException e) {
				throw new MLException(MessageFormat.format("Failed to get stdout/stderr data as the reader thread for command \"{0}\" fails to finish.",
						cmdLine));
			}
		}
	}

	/**
	 * Any failure from invokeCommand, a timeout included, is rethrown as MLException whose message
	 * is the collected stderr followed by the original message.
	 */
	public static String invokeCmd(List<String> cmdLine, String workingDir, Map<String, String> env, int timeout) throws MLException {
		StringBuilder stdOutBuf = new StringBuilder();
		StringBuilder stdErrBuf = new StringBuilder();
		int exitCode;
		try {
			exitCode = invokeCommand(cmdLine, workingDir, env, timeout, stdOutBuf, stdErrBuf);
		}
		catch (Exception e) {
			stdErrBuf.append("\n").append(e.getMessage());
			throw new MLException(stdErrBuf.toString());
		}

		if (exitCode == 0) {
			return stdOutBuf.toString();
		}

		String msg = String.format("Command \"%s\" exited with non-zero code: %d",
				Arrays.toString(cmdLine.toArray(new String[0])),
				exitCode);
		// stderr is preferred for the failure text, and stdout is used only when stderr is empty.
		// For example, exit code 2 with stderr "not found" gives the command line, code 2 and then
		// "not found".
		if (stdErrBuf.length() > 0) {
			msg += "\n" + stdErrBuf.toString();
		}
		else if (stdOutBuf.length() > 0) {
			msg += "\n" + stdOutBuf.toString();
		}
		throw new MLException(msg);
	}

	/**
	 * Launch an executable with arguments, and read from standard output and error streams
	 * 
	 * @param args
	 * @param workingDir
	 * @param environment
	 */
	public static LaunchedProcess launchExecutable(List<String> args, String workingDir, final Map<String, String> environment) throws MLException {
		// The first argument names the executable, so an empty list or an empty name is rejected
		// before anything is logged or launched.
		if (args == null || args.size() == 0 || args.get(0).length() == 0) {
			throw new IllegalArgumentException();
		}

		StringBuilder builder = new StringBuilder();
		builder.append("Invoking: ");
		for (String s : args) {
			builder.append(s).append(" ");
		}
		logger.info(builder.toString());

		String cmd = args.get(0);
		String cmdLine = Arrays.toString(args.toArray(new String[0]));
		ProcessBuilder pb = new ProcessBuilder(args);
		if (workingDir != null) {
			pb.directory(new File(workingDir));
		}
		// A non-null map replaces the inherited environment instead of being merged into it, so
		// callers must supply variables such as the path themselves. Null keeps the parent's
		// environment.
		if (environment != null) {
			pb.environment().clear();
			pb.environment().putAll(environment);
		}
		Process process;
		try {
			process = pb.start();
		}
		catch (IOException e) {
			throw new MLException(MessageFormat.format("Failed to launch command: {0}\nReason: {1}", cmdLine, e.getMessage()));
		}

		// Each stream is read on its own thread, so a child that fills one pipe buffer does not
		// stall while the other pipe goes unread.
		StreamReaderThread stdOutReader = new StreamReaderThread(process.getInputStream(), "stdout monitor of: " + cmd);
		StreamReaderThread stdErrReader = new StreamReaderThread(process.getErrorStream(), "stderr monitor of: " + cmd);
		stdOutReader.start();
		stdErrReader.start();

		return new LaunchedProcess(args, process, stdOutReader, stdErrReader);
	}
}
