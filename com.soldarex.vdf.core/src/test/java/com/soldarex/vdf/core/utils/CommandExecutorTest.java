/*
 * Runs sh commands through CommandExecutor.invokeCmd and checks its results. Success returns
 * standard output. A non-zero exit throws an MLException with the exit code and standard error. A
 * timeout also throws an MLException. The arguments are the command list, null, an optional
 * environment and a timeout.
 */
package com.soldarex.vdf.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarex.vdf.core.MLException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Runs small shell commands through CommandExecutor.invokeCmd */
class CommandExecutorTest {

	@Test
	void returnsStandardOutput() throws MLException {
		// The environment given replaces the inherited one
		Map<String, String> env = Map.of("GREETING", "hello", "PATH", System.getenv("PATH"));
		String out = CommandExecutor.invokeCmd(List.of("sh", "-c", "echo \"$GREETING\"; echo \"$HOME\""), null, env, 10);
		// HOME is not in the given map, so the second echo prints an empty line: "hello\n" then
		// "\n".
		assertEquals("hello\n\n", out);
	}

	@Test
	void nonZeroExitThrowsWithStandardError() {
		MLException e = assertThrows(MLException.class,
				() -> CommandExecutor.invokeCmd(List.of("sh", "-c", "echo partial; echo broken >&2; exit 3"), null, null, 10));
		assertTrue(e.getMessage().contains("exited with non-zero code: 3"), e.getMessage());
		// The message ends with "broken\n", so standard error comes last and the "partial" output
		// does not end it.
		assertTrue(e.getMessage().endsWith("broken\n"), e.getMessage());
	}

	@Test
	void timeoutThrows() {
		MLException e = assertThrows(MLException.class,
				() -> CommandExecutor.invokeCmd(List.of("sh", "-c", "sleep 5"), null, null, 1));
		assertTrue(e.getMessage().contains("Time out"), e.getMessage());
	}
}
