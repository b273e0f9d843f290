package com.soldarex.vdf.core.comms;

/**
 * An event message that also names the channel it belongs to.
 */
public interface AChannelMessage extends AMessage {
	int getChannelId();

	/**
	 * sendEvent sets the channel id and name before it encodes the payload into the message.
	 */
	String getChannelName();

	void setChannelId(int id);

	void setChannelName(String name);
}
