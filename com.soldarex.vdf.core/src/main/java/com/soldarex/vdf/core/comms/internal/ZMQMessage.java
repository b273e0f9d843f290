/*
 * Holds one request/reply message as plain mutable state that pipes fill and read; every field
 * starts empty rather than null, so dump works on a fresh message.
 */
package com.soldarex.vdf.core.comms.internal;

import com.google.protobuf.ByteString;
import com.soldarex.vdf.core.comms.AMessage;
import com.soldarex.vdf.core.comms.MessageUtils;

/**
 * A request/reply message: type name, sender identity and payload, each sent as its own frame.
 */
public class ZMQMessage implements AMessage {
	private String type = "";
	private String sender = "";
	/**
	 * An unset payload stays ByteString.EMPTY, which dumps as nothing after the header line.
	 */
	private ByteString byteString = ByteString.EMPTY;

	public ZMQMessage() {
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public ByteString getByteString() {
		return this.byteString;
	}

	public void setByteString(ByteString byteString) {
		this.byteString = byteString;
	}

	@Override
	public String dump() {
		return this.type + " from '" + this.sender + "':\n" + MessageUtils.hexAndAsciiDump(this.byteString);
	}
}
