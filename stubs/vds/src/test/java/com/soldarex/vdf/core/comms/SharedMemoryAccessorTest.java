package com.soldarex.vdf.core.comms;

import static org.junit.jupiter.api.Assertions.*;

import com.soldarex.vdf.core.MLException;
import com.soldarex.vdf.core.VDSManager;
import com.soldarex.vdf.core.vdsIntf.SharedMemory.Access;
import com.soldarex.vdf.stubs.vds.VDServer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import ml.bd.BufferDescriptors.BufferDescriptor;
import ml.vds.VDSRequests.FindServerSharedMemory;
import ml.vds.sharedMemorySync.PortableSharedMemoryConfig.PortableSharedMemoryConfiguration;
import ml.vds.sharedMemorySync.SharedMemoryManager.SharedMemoryModifiedEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SharedMemoryAccessor, in both its forms, on memories of the stand-in server started in this process. */
class SharedMemoryAccessorTest {
	private static VDServer server;
	private static AMessagePipeRequestReply pipe;

	@BeforeAll
	static void connect() throws MLException {
		server = VDServer.start(VDServer.DEFAULT_PORT);
		VDSManager.instance().getVDSClient().reconnect(Timeout.seconds(5));
		pipe = VDSManager.instance().getVDSClient().getServerRequestReplyPipe();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void writtenThroughOneAccessorIsReadThroughAnother() throws Exception {
		AMessagePipeEventListener listener = VDSManager.instance().getVDSClient().newServerEventListener();
		SharedMemoryAccessor writer = new SharedMemoryAccessor(pipe, "frames", false);
		assertTrue(writer.create(64, PortableSharedMemoryConfiguration.getDefaultInstance()));
		writer.lock(Access.ReadWrite, Timeout.seconds(1)).put(0, "hello".getBytes(StandardCharsets.UTF_8));
		assertEquals(1, writer.nextGeneration());
		assertFalse(writer.unlock(BufferDescriptor.getDefaultInstance(), 0, 5));
		SharedMemoryModifiedEvent.Builder event = SharedMemoryModifiedEvent.newBuilder();
		for (int i = 0; i < 50 && !listener.getContext().decodeMessage(listener.receiveNext(Timeout.seconds(1)), event); i++)
			;
		assertEquals(1, event.getGeneration());
		SharedMemoryAccessor reader = new SharedMemoryAccessor(pipe, "frames", false);
		AtomicLong generation = new AtomicLong();
		assertEquals("hello", text(reader.lock(Access.Read, 1, generation, Timeout.seconds(5)), 5));
		assertEquals(1, generation.get());
		assertEquals(1, reader.generation());
		assertFalse(reader.unlock());
		assertTrue(reader.unlock());
		FindServerSharedMemory.Reply.Builder found = FindServerSharedMemory.Reply.newBuilder();
		assertTrue(MessageUtils.sendReceive(pipe, FindServerSharedMemory.newBuilder().setIdentifier("frames").build(), found, Timeout.seconds(5)));
		SharedMemoryAccessor local = new SharedMemoryAccessor("frames", found.getMemoryName(), found.getSize(), found.getGenerationMemoryName(), found.getMutexName(), false);
		assertEquals("hello", text(local.lock(Access.Read, Timeout.seconds(1)), 5));
		assertFalse(local.unlock());
	}

	@Test
	void aLockHeldByAnotherAccessorTimesOut() {
		SharedMemoryAccessor holder = new SharedMemoryAccessor(pipe, "locked", false);
		assertTrue(holder.create(16, null));
		assertNotNull(holder.lock(Access.ReadWrite, Timeout.seconds(1)));
		SharedMemoryAccessor other = new SharedMemoryAccessor(pipe, "locked", false);
		Timeout wait = Timeout.milliseconds(200);
		assertNull(other.lock(Access.ReadWrite, wait));
		assertTrue(wait.isTimedOut());
		assertFalse(holder.unlock());
		assertEquals(16, other.lock(Access.ReadWrite, wait).capacity());
		// an unlock that cannot publish, past the end or on memory locked for reading, fails and
		// still releases the lock
		assertTrue(other.unlock(BufferDescriptor.getDefaultInstance(), 8, 16));
		assertNotNull(holder.lock(Access.Read, wait));
		assertTrue(holder.unlock(BufferDescriptor.getDefaultInstance(), 0, 1));
		assertNotNull(other.lock(Access.ReadWrite, wait));
	}

	@Test
	void resizeKeepsTheContentsAndConfigurationIsKept() {
		SharedMemoryAccessor memory = new SharedMemoryAccessor(pipe, "growing", true);
		assertTrue(memory.create(16, null));
		memory.lock(Access.ReadWrite, Timeout.seconds(1)).put(0, "abc".getBytes(StandardCharsets.UTF_8));
		assertFalse(memory.unlock());
		assertTrue(memory.resize(4096));
		ByteBuffer grown = memory.lock(Access.Read, Timeout.seconds(1));
		assertEquals(4096, grown.capacity());
		assertEquals("abc", text(grown, 3));
		assertFalse(memory.unlock());
		PortableSharedMemoryConfiguration.Builder configuration = PortableSharedMemoryConfiguration.newBuilder();
		assertTrue(memory.setConfiguration(PortableSharedMemoryConfiguration.getDefaultInstance()));
		assertTrue(memory.getConfiguration(configuration));
		assertTrue(memory.setConfiguration(null));
		assertFalse(memory.getConfiguration(configuration));
	}

	private static String text(ByteBuffer buffer, int length) { return StandardCharsets.UTF_8.decode(buffer.slice(0, length)).toString(); }
}
