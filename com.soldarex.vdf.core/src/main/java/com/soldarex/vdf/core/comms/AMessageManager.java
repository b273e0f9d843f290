package com.soldarex.vdf.core.comms;

import com.soldarex.vdf.core.comms.internal.ZMQMessageManager;

/**
 * Entry point of the messaging layer: the known addresses and one {@link AMessageContext} per
 * address.
 */
public interface AMessageManager {
	/** The process-wide manager, created on first use. */
	static AMessageManager instance() {
		// Holder is initialized only on this first call, not when the interface loads. JVM class
		// initialization guarantees one ZMQMessageManager even when several threads call this at
		// once.
		return Holder.INSTANCE;
	}

	/** Drops every context and closes the transport. */
	void cleanup();

	MessageAddress getDefaultProcessLoopbackAddress();

	/** The address of the server to talk to. */
	MessageAddress getServerAddress();

	MessageAddress getDefaultServerTcpAddress();

	MessageAddress getDefaultServerIpcAddress();

	/** The context for addr, created on first request. */
	AMessageContext getContext(MessageAddress addr);

	/** Holds the singleton; the class loader creates it when instance() is first called. */
	final class Holder {
		static final AMessageManager INSTANCE = new ZMQMessageManager();
	}
}
