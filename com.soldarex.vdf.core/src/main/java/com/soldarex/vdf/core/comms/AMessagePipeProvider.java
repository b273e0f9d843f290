package com.soldarex.vdf.core.comms;

/**
 * Makes and caches the pipes of one {@link AMessageContext}, keyed by address and identity.
 */
public abstract class AMessagePipeProvider {
	/** Disposes every pipe made so far. */
	public abstract void cleanup();

	public abstract AMessageContext getContext();

	/** Turns addr into a physical address; forceResolve asks for a new one where that applies. */
	public abstract MessageAddress resolve(MessageAddress addr, boolean forceResolve);

	public abstract AMessagePipeRequestReply getRequestReplyServer(MessageAddress addr, String identity);

	public abstract AMessagePipeRequestReply getRequestReplyClient(MessageAddress addr, String identity);

	public abstract AMessagePipeEventSender getEventSender(MessageAddress addr, String identity, SocketRole role);

	public abstract AMessagePipeEventListener getEventListener(MessageAddress addr, String identity, SocketRole role);

	/** Removes pipe from the cache and disposes it. */
	public abstract void disposePipe(AMessagePipe pipe);

	/** A client listener for addr with the empty identity. */
	public AMessagePipeEventListener getEventListener(MessageAddress addr) {
		// The identity here is only a cache key, so every caller of this overload shares the one
		// pipe cached under "" for addr.
		return getEventListener(addr, "", SocketRole.CLIENT);
	}

	/** A client listener for addr, cached under identity. */
	public AMessagePipeEventListener getEventListener(MessageAddress addr, String identity) {
		// Equal addr and identity give back the same cached pipe.
		return getEventListener(addr, identity, SocketRole.CLIENT);
	}
}
