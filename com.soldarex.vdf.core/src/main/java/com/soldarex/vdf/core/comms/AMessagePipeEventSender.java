package com.soldarex.vdf.core.comms;

/**
 * A pipe publishing events to every listener of its address.
 */
public interface AMessagePipeEventSender extends AMessagePipe {
	AMessage newMessage();

	/**
	 * This makes the message that MessageUtils.sendEvent fills with a channel id and name.
	 */
	AChannelMessage newChannelMessage();

	/**
	 * Returns false when the message was not sent within waitFor.
	 */
	boolean sendNext(AMessage message, Timeout waitFor);
}
