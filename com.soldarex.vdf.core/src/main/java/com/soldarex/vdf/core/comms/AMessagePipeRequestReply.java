package com.soldarex.vdf.core.comms;

/**
 * A request/reply pipe: each message sent is answered by one reply.
 */
public interface AMessagePipeRequestReply extends AMessagePipe {
	AMessage newMessage();

	/**
	 * A reply answers each message sent, so the reply must be received before the next send.
	 */
	boolean sendNext(AMessage message, Timeout waitFor);

	/** Returns null when nothing arrived within waitFor. */
	AMessage receiveNext(Timeout waitFor);

	/**
	 * Sends toSend and waits for its reply; returns null on failure, and then the pipe is disposed
	 * unless the send timed out.
	 */
	AMessage sendReceiveNext(AMessage toSend, Timeout waitFor);
}
