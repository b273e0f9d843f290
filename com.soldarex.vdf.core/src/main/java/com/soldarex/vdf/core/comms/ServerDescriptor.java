package com.soldarex.vdf.core.comms;

/**
 * One server entry of the {@link ServerRegistry}: its addresses, process id and protocol version.
 */
public class ServerDescriptor {
	private final MessageAddress address;
	/**
	 * Registry lines without a version field arrive here as 4.
	 */
	private final int protocolVersion;
	private final int pid;
	private final MessageAddress heartbeatAddress;
	private final MessageAddress memoryAddress;

	/**
	 * The version comes before the pid here, unlike the field order of a registry line.
	 */
	public ServerDescriptor(MessageAddress address, int protocolVersion, int pid, MessageAddress heartbeatAddress,
			MessageAddress memoryAddress) {
		this.address = address;
		this.protocolVersion = protocolVersion;
		this.pid = pid;
		this.heartbeatAddress = heartbeatAddress;
		this.memoryAddress = memoryAddress;
	}

	/** The server's request/reply address. */
	public MessageAddress getAddress() {
		return this.address;
	}

	public int getProtocolVersion() {
		return this.protocolVersion;
	}

	public int getPid() {
		return this.pid;
	}

	public MessageAddress getHeartbeatAddress() {
		return this.heartbeatAddress;
	}

	/** Where the server listens for shared memory events. */
	public MessageAddress getMemoryAddress() {
		return this.memoryAddress;
	}

	/**
	 * True when the server speaks at least this client's protocol version, the rule
	 * {@link ServerRegistry#findServer} applies too.
	 */
	public boolean isProtocolCompatible() {
		// With VDS_PROTOCOL_VERSION at 7, a server at 4 is incompatible and one at 7 or 8 is
		// compatible.
		return this.protocolVersion >= ServerRegistry.VDS_PROTOCOL_VERSION;
	}
}
