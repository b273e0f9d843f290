/*
 * Stand-in for the shared memories the Virtual Device Server (VDS) makes for its clients
 * (comms.SharedMemoryAccessor): each identifier names a data memory (FILE when resizable, else
 * ANON), an 8-byte generation memory (ANON) and a mutex guarding both, all made through the native
 * vdsIntf stand-in, plus an optional portable configuration. The accessors announce their writes
 * with SharedMemoryModifiedEvent on the server's memory address; the server stores the event's
 * generation in the generation memory.
 */
package com.soldarex.vdf.stubs.vds;

import com.google.protobuf.Message;
import com.soldarex.vdf.core.vdsIntf.SharedMemory;
import com.soldarex.vdf.core.vdsIntf.SharedMemoryFactory;
import com.soldarex.vdf.core.vdsIntf.SharedMemoryType;
import com.soldarex.vdf.core.vdsIntf.SharedMutex;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import ml.vds.VDSRequests.ClearPortableSharedMemoryConfiguration;
import ml.vds.VDSRequests.CreateServerSharedMemory;
import ml.vds.VDSRequests.FindServerSharedMemory;
import ml.vds.VDSRequests.GetPortableSharedMemoryConfiguration;
import ml.vds.VDSRequests.ResizeServerSharedMemory;
import ml.vds.VDSRequests.SetPortableSharedMemoryConfiguration;
import ml.vds.sharedMemorySync.PortableSharedMemoryConfig.PortableSharedMemoryConfiguration;
import ml.vds.sharedMemorySync.SharedMemoryManager.SharedMemoryModifiedEvent;

/**
 * The server's memories by identifier and the requests about them.
 */
class ServerMemories {
	/** How long the server waits for an accessor to release a memory's mutex. */
	private static final int LOCK_MS = 2000;

	private static class Memory {
		boolean resizable;
		SharedMemory data;
		SharedMemory generation;
		SharedMutex mutex;
		PortableSharedMemoryConfiguration configuration;
	}

	private final Map<String, Memory> memories = new HashMap<>();
	private final String prefix;

	/** prefix starts the names of the memories, so that servers on other ports do not share them. */
	ServerMemories(String prefix, Requests requests) {
		this.prefix = prefix;
		requests.on(CreateServerSharedMemory.getDefaultInstance(), this::create);
		requests.on(FindServerSharedMemory.getDefaultInstance(), request -> {
			Memory m = this.memories.get(request.getIdentifier());
			FindServerSharedMemory.Reply.Builder reply = FindServerSharedMemory.Reply.newBuilder().setExists(m != null);
			if (m != null) {
				reply.setResizable(m.resizable).setMemoryName(m.data.getId()).setSize(m.data.getSize())
						.setGenerationMemoryName(m.generation.getId()).setMutexName(m.mutex.getPath());
				if (m.configuration != null)
					reply.setPortableConfiguration(m.configuration);
			}
			return reply.build();
		});
		requests.on(ResizeServerSharedMemory.getDefaultInstance(), this::resize);
		requests.on(SetPortableSharedMemoryConfiguration.getDefaultInstance(), request -> configure(request.getIdentifier(),
				request.getConfiguration(), SetPortableSharedMemoryConfiguration.Reply.getDefaultInstance()));
		requests.on(ClearPortableSharedMemoryConfiguration.getDefaultInstance(),
				request -> configure(request.getIdentifier(), null, ClearPortableSharedMemoryConfiguration.Reply.getDefaultInstance()));
		requests.on(GetPortableSharedMemoryConfiguration.getDefaultInstance(), request -> {
			Memory m = this.memories.get(request.getIdentifier());
			if (m == null)
				return Requests.error("no shared memory " + request.getIdentifier());
			return m.configuration == null ? GetPortableSharedMemoryConfiguration.NotPortable.getDefaultInstance()
					: GetPortableSharedMemoryConfiguration.Reply.newBuilder().setConfiguration(m.configuration).build();
		});
	}

	private Message create(CreateServerSharedMemory request) {
		String id = request.getIdentifier();
		if (id.isEmpty() || request.getSize() <= 0)
			return Requests.error("a shared memory needs an identifier and a size");
		if (this.memories.containsKey(id))
			return Requests.error("shared memory " + id + " exists");
		String name = this.prefix + id.replaceAll("[^A-Za-z0-9._-]", "_");
		Memory m = new Memory();
		m.resizable = request.getResizable();
		m.data = make(name + ".memory", request.getSize(), m.resizable ? SharedMemoryType.FILE : SharedMemoryType.ANON);
		m.generation = make(name + ".generation", 8, SharedMemoryType.ANON);
		m.mutex = new SharedMutex(name + ".mutex");
		m.mutex.deleteNative();
		if (m.data == null || m.generation == null || !m.mutex.create()) {
			delete(m);
			return Requests.error("cannot make shared memory " + id);
		}
		this.memories.put(id, m);
		return CreateServerSharedMemory.Reply.newBuilder().setResizable(m.resizable).setMemoryName(m.data.getId())
				.setSize(m.data.getSize()).setGenerationMemoryName(m.generation.getId()).setMutexName(m.mutex.getPath()).build();
	}

	/** A new memory of that name, replacing any left over; null if it cannot be made. */
	private static SharedMemory make(String name, long size, SharedMemoryType type) {
		SharedMemory memory = SharedMemoryFactory.make(name, size, type);
		memory.deleteNative();
		return memory.create() ? memory : null;
	}

	/** Resizes the memory in place, under its mutex; the contents up to the smaller size stay. */
	private Message resize(ResizeServerSharedMemory request) throws TimeoutException {
		Memory m = this.memories.get(request.getIdentifier());
		if (m == null || !m.resizable)
			return Requests.error("no resizable shared memory " + request.getIdentifier());
		m.mutex.lock(LOCK_MS);
		try {
			if (!m.data.resize(request.getSize()))
				return Requests.error("cannot resize shared memory " + request.getIdentifier() + " to " + request.getSize());
		} finally {
			m.mutex.unlock();
		}
		return ResizeServerSharedMemory.Reply.newBuilder().setMemoryName(m.data.getId()).setSize(m.data.getSize())
				.setGenerationMemoryName(m.generation.getId()).setMutexName(m.mutex.getPath()).build();
	}

	private Message configure(String id, PortableSharedMemoryConfiguration configuration, Message reply) {
		Memory m = this.memories.get(id);
		if (m == null)
			return Requests.error("no shared memory " + id);
		m.configuration = configuration;
		return reply;
	}

	/**
	 * Stores the event's generation when it is newer than the memory's; false for an unknown
	 * memory or a mutex not released in time.
	 */
	boolean modified(SharedMemoryModifiedEvent event) {
		Memory m = this.memories.get(event.getServerMemoryId());
		if (m == null)
			return false;
		try {
			m.mutex.lock(LOCK_MS);
		} catch (TimeoutException e) {
			return false;
		}
		try {
			ByteBuffer generation = m.generation.attach(SharedMemory.Access.ReadWrite);
			if (generation == null)
				return false;
			if (event.getGeneration() > generation.getLong(0))
				generation.putLong(0, event.getGeneration());
			m.generation.detach();
			return true;
		} finally {
			m.mutex.unlock();
		}
	}

	void close() {
		this.memories.values().forEach(ServerMemories::delete);
		this.memories.clear();
	}

	private static void delete(Memory m) {
		for (SharedMemory memory : new SharedMemory[] { m.data, m.generation }) {
			if (memory != null) {
				memory.close();
				memory.deleteNative();
				memory.delete();
			}
		}
		m.mutex.close();
		m.mutex.deleteNative();
		m.mutex.delete();
	}
}
