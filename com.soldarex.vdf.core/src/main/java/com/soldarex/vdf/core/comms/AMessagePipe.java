package com.soldarex.vdf.core.comms;

/**
 * One end of a connection to a remote address, made by an {@link AMessagePipeProvider}.
 */
public interface AMessagePipe {
	/** True once the pipe was disposed; a disposed pipe sends and receives nothing. */
	boolean isDisposed();

	/**
	 * AMessagePipeProvider.disposePipe both drops the pipe from the provider's cache and disposes
	 * it.
	 */
	void dispose();

	AMessageContext getContext();

	MessageAddress getRemote();
}
