/*
 * Exercises the vdsIntf wrappers: file-backed shared memory, a named shared mutex and the list of
 * running processes. Two handles made with the same name share the bytes and the lock. Each handle
 * is detached and closed before its native object is freed with delete. The mutex test clears any
 * mutex left under its name before creating one.
 */
package com.soldarex.vdf.core.vdsIntf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeoutException;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The vdsIntf wrappers over the native stand-in (stubs/native), found on java.library.path. */
class SharedMemoryNativeTest {
	private static final String MEMORY = "SharedMemoryNativeTest.memory";
	private static final String MUTEX = "SharedMemoryNativeTest.mutex";

	@BeforeAll
	static void load() {
		// Loaded once before any test, because every wrapper used here calls into this library.
		System.loadLibrary("vdsIntf");
	}

	@Test
	void fileMemoryWrittenByOneHandleIsReadByAnotherOpenedByName() {
		SharedMemory writer = SharedMemoryFactory.make(MEMORY, 64, SharedMemoryType.FILE);
		assertTrue(writer.create());
		assertTrue(writer.exists());
		ByteBuffer out = writer.attach(SharedMemory.Access.ReadWrite);
		assertEquals(64, out.capacity());
		assertEquals(ByteOrder.nativeOrder(), out.order());
		long stamp = System.nanoTime();
		// Offset 8 holds bytes 8 to 15 of the 64. A second attach on the writer sees the value,
		// and then a reader opened by name sees it too.
		out.putLong(8, stamp);
		assertEquals(stamp, writer.attach(SharedMemory.Access.ReadWrite).getLong(8));
		SharedMemory reader = SharedMemoryFactory.make(MEMORY, 64, SharedMemoryType.FILE);
		assertTrue(reader.open());
		assertEquals(stamp, reader.attach(SharedMemory.Access.Read).getLong(8));
		// getAccess reports the access the reader attached with.
		assertEquals(SharedMemory.Access.Read, reader.getAccess());
		assertEquals(MEMORY, reader.getId());
		assertEquals(64, reader.getSize());
		assertEquals(SharedMemoryType.FILE, reader.getType());
		assertTrue(reader.detach());
		assertTrue(reader.close());
		assertTrue(writer.detach());
		assertTrue(writer.close());
		reader.delete();
		writer.delete();
	}

	@Test
	void mutexHeldByOneHandleTimesOutForAnother() throws Exception {
		SharedMutex owner = new SharedMutex(MUTEX);
		// Removes any mutex an earlier run left under this name, so create can succeed.
		owner.deleteNative();
		assertTrue(owner.create());
		SharedMutex other = new SharedMutex(MUTEX);
		assertTrue(other.exists());
		assertTrue(other.open());
		assertEquals(MUTEX, other.getPath());
		assertTrue(owner.lock());
		// other waits 100 for the lock the owner holds and gets a TimeoutException rather than a
		// false result.
		assertThrows(TimeoutException.class, () -> other.lock(100));
		assertTrue(owner.unlock());
		// The lock is free now, so even a wait of Integer.MAX_VALUE returns at once.
		assertTrue(other.lock(Integer.MAX_VALUE));
		assertTrue(other.unlock(1000));
		assertTrue(other.close());
		assertTrue(owner.close());
		assertTrue(owner.deleteNative());
		// deleteNative removes the named mutex, so exists now reports false.
		assertFalse(owner.exists());
		owner.delete();
		other.delete();
	}

	@Test
	void runningProcessesContainThisOne() {
		ProcessIDList pids = ProcessNative.findRunningProcesses(null);
		long self = ProcessHandle.current().pid();
		// The list offers a size and an indexed get. The stream walks indexes 0 to size - 1
		// looking for this JVM's pid.
		assertTrue(IntStream.range(0, (int) pids.size()).anyMatch(i -> pids.get(i) == self));
		pids.delete();
	}
}
