/*
 * Stand-in for the Virtual Device Server's (VDS) entry in the server registry that
 * comms.ServerRegistry reads: the shared memory "MLVDSRegistry.memory" (FILE, 1024 bytes) guarded by
 * the mutex "MLVDSRegistry.mutex", made through the project's vdsIntf classes. The text is
 * NUL-terminated, one server a line: address, pid, heartbeat address, memory address and protocol
 * version, separated by tabs.
 */
package com.soldarex.vdf.stubs.vds;

import com.soldarex.vdf.core.vdsIntf.SharedMemory;
import com.soldarex.vdf.core.vdsIntf.SharedMemoryFactory;
import com.soldarex.vdf.core.vdsIntf.SharedMemoryType;
import com.soldarex.vdf.core.vdsIntf.SharedMutex;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Writes the server's line, replacing any line of the same address (left by a server that died),
 * and removes it again.
 */
class Registry {
	private static final String NAME = "MLVDSRegistry";
	private final SharedMutex mutex = new SharedMutex(NAME + ".mutex");
	private final SharedMemory memory = SharedMemoryFactory.make(NAME + ".memory", 1024, SharedMemoryType.FILE);
	private final String address;

	Registry(String address) {
		this.address = address;
		if (!(this.memory.exists() ? this.memory.open() : this.memory.create()) || !(this.mutex.exists() ? this.mutex.open() : this.mutex.create()))
			throw new IllegalStateException("cannot open the server registry");
	}

	/** Adds the line "address, pid, heartbeat address, memory address, protocol version". */
	void add(long pid, String heartbeatAddress, String memoryAddress, int protocolVersion) {
		edit(String.join("\t", this.address, Long.toString(pid), heartbeatAddress, memoryAddress, Integer.toString(protocolVersion)));
	}

	void remove() {
		edit(null);
	}

	/** Rewrites the registry without this address's lines, plus line when not null. */
	private synchronized void edit(String line) {
		try {
			if (!this.mutex.lock(5000))
				throw new IllegalStateException("cannot lock the server registry");
		} catch (java.util.concurrent.TimeoutException e) {
			throw new IllegalStateException("server registry locked by another process", e);
		}
		try {
			ByteBuffer buffer = this.memory.attach(SharedMemory.Access.ReadWrite);
			if (buffer == null)
				throw new IllegalStateException("cannot attach the server registry");
			int end = 0;
			while (end < buffer.capacity() && buffer.get(end) != 0)
				end++;
			byte[] old = new byte[end];
			buffer.get(0, old);
			List<String> lines = new ArrayList<>();
			for (String l : new String(old).split("\n"))
				if (!l.isEmpty() && !l.split("\t")[0].equals(this.address))
					lines.add(l);
			if (line != null)
				lines.add(line);
			byte[] text = lines.stream().map(l -> l + "\n").collect(Collectors.joining()).getBytes();
			if (text.length >= buffer.capacity())
				throw new IllegalStateException("server registry full");
			buffer.put(0, text).put(text.length, (byte) 0);
			this.memory.detach();
		} finally {
			this.mutex.unlock();
		}
	}
}
