/*
 * Carries a channel id and channel name on top of the base message's type and payload; the name
 * reads "<unset>" until a setter replaces it.
 */
package com.soldarex.vdf.core.comms.internal;

import com.soldarex.vdf.core.comms.AChannelMessage;

public class ZMQChannelMessage extends ZMQMessage implements AChannelMessage {
	private int channelId;
	private String channelName = "<unset>";

	public ZMQChannelMessage() {
	}

	@Override
	public int getChannelId() {
		return this.channelId;
	}

	@Override
	public String getChannelName() {
		return this.channelName;
	}

	@Override
	public void setChannelId(int id) {
		this.channelId = id;
	}

	@Override
	public void setChannelName(String name) {
		this.channelName = name;
	}
}
