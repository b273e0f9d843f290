/*
 * Sends channel messages as the two-frame events that ZMQMessagePipeEventListener parses. The
 * header frame holds the type, NUL, channel name, NUL and a four-byte little-endian channel id,
 * and the payload follows as the second frame. Under the address lock, it waits for the socket to
 * accept output, builds the header, and sends both frames, the first without blocking.
 */
package com.soldarex.vdf.core.comms.internal;

import com.google.protobuf.ByteString;
import com.soldarex.vdf.core.comms.AChannelMessage;
import com.soldarex.vdf.core.comms.AMessage;
import com.soldarex.vdf.core.comms.AMessagePipeEventSender;
import com.soldarex.vdf.core.comms.MessageAddress;
import com.soldarex.vdf.core.comms.MessageUtils;
import com.soldarex.vdf.core.comms.Timeout;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;
import org.zeromq.ZMQ;

public class ZMQMessagePipeEventSender extends ZMQMessagePipeBase implements AMessagePipeEventSender {
	private static Logger logger = LoggerCreator.createLogger(ZMQMessagePipeEventSender.class);

	public ZMQMessagePipeEventSender(ZMQMessageContext context, MessageAddress addr, ZMQ.Socket socket, String identity) {
		super(socket, context, ZMQ.Poller.POLLOUT, addr, identity);
	}

	@Override
	public AMessage newMessage() {
		return doNewMessage();
	}

	@Override
	public AChannelMessage newChannelMessage() {
		return doNewChannelMessage();
	}

	/**
	 * Shared single zero byte that separates the type and the channel name in the header.
	 */
	static ByteString nullbs = ByteString.copyFrom(new byte[] { 0 });

	@Override
	public boolean sendNext(AMessage message, Timeout waitFor) {
		// Only channel messages have the channel fields the header needs, so plain messages and
		// null are refused.
		if (!(message instanceof ZMQChannelMessage)) {
			logger.error("expected ZMQChannelMessage for message " + (message != null ? message.dump() : "<null>"));
			return false;
		}
		synchronized (this.socketLock) {
			ZMQChannelMessage zmsg = (ZMQChannelMessage) message;
			if (!pollFor(ZMQ.Poller.POLLOUT, waitFor)) {
				logger.warning("ZMQ_POLLOUT timed out for " + this.getRemote());
				return false;
			}
			int channelId = zmsg.getChannelId();
			// Low byte first. For example, 258 gives 02 01 00 00, and a negative id keeps its
			// two's-complement bytes, which the listener reassembles into the same int.
			byte[] channelIdBytes = new byte[] {
					(byte) (channelId >> 0), (byte) (channelId >> 8), (byte) (channelId >> 16), (byte) (channelId >> 24),
			};
			ByteString frameMessage = ByteString.copyFromUtf8(zmsg.getType())
					.concat(nullbs)
					.concat(ByteString.copyFromUtf8(zmsg.getChannelName()))
					.concat(nullbs)
					.concat(ByteString.copyFrom(channelIdBytes));

			// Hello and Heartbeat events skip the per-event log line, but in debug mode the header
			// dump below is still logged.
			if (zmsg.getType().indexOf("Hello") < 0 && zmsg.getType().indexOf("Heartbeat") < 0
					&& this.context.isDebug()) {
				logger.info("Sending " + zmsg.getType() + " event to " + this.getRemote());
			}
			if (this.context.isDebug()) {
				logger.info(MessageUtils.hexAndAsciiDump(frameMessage));
			}
			return sendMessages(ZMQ.NOBLOCK, frameMessage, zmsg.getByteString());
		}
	}
}
