/*
 * Receives events from a subscribing ZeroMQ socket. Each event is a two-frame message: a header
 * frame holding the type, channel name and channel id, and a payload frame. Both receive methods
 * take the address lock and wait on the poller, then fetchEventMessage reads the two frames and
 * parses the header into a ZMQChannelMessage. listenTo adds subscription prefixes that filter
 * which events arrive.
 */
package com.soldarex.vdf.core.comms.internal;

import com.google.protobuf.ByteString;
import com.soldarex.vdf.core.comms.AMessage;
import com.soldarex.vdf.core.comms.AMessagePipeEventListener;
import com.soldarex.vdf.core.comms.MessageAddress;
import com.soldarex.vdf.core.comms.MessageUtils;
import com.soldarex.vdf.core.comms.Timeout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;
import org.zeromq.ZMQ;

public class ZMQMessagePipeEventListener extends ZMQMessagePipeBase implements AMessagePipeEventListener {
	private static Logger logger = LoggerCreator.createLogger(ZMQMessagePipeEventListener.class);

	public ZMQMessagePipeEventListener(ZMQMessageContext context, MessageAddress addr, ZMQ.Socket socket, String identity) {
		super(socket, context, ZMQ.Poller.POLLIN, addr, identity);
	}

	@Override
	public AMessage receiveNext(Timeout waitFor) {
		synchronized (this.socketLock) {
			if (!pollFor(ZMQ.Poller.POLLIN, waitFor)) {
				// timeout
				return null;
			}
			ByteString[] msgs = new ByteString[2];

			return fetchEventMessage(msgs);
		}
	}

	@Override
	public List<AMessage> receiveAllNext(Timeout waitFor) {
		synchronized (this.socketLock) {
			// dispose unregisters the socket from the poller, so a poller size of zero also means
			// the pipe is disposed.
			if (this.socket == null || this.poller.getSize() == 0) {
				logger.error("socket is disposed to " + this.getRemote());
				return null;
			}

			// Unlike receiveNext, this calls waitFor directly, so it needs a non-null timeout.
			if (this.poller.poll(waitFor.getMs()) == 0) {
				return Collections.emptyList();
			}

			List<AMessage> messages = new ArrayList<AMessage>();

			ByteString[] msgs = new ByteString[2];
			// After the first message, poll(0) checks without waiting, so the loop gathers only
			// what is already queued. A failed parse returns the messages collected so far.
			do {
				AMessage message = this.fetchEventMessage(msgs);
				if (message == null) {
					return messages;
				}
				messages.add(message);
			} while (this.poller.poll(0) != 0);

			return messages;
		}
	}

	private AMessage fetchEventMessage(ByteString[] msgs) {
		if (!recvMessages(0, msgs))
			return null;
		ByteString frameHeader = msgs[0];
		ByteString frameContent = msgs[1];
		int idx;
		// The header layout is type, NUL, channel name, NUL, then a four-byte little-endian
		// channel id. For example, type "A", name "c" and id 258 give the bytes 'A' 0 'c' 0 02 01
		// 00 00.
		for (idx = 0; idx < frameHeader.size(); ++idx) {
			if (frameHeader.byteAt(idx) == 0)
				break;
		}
		String type = frameHeader.substring(0, idx).toStringUtf8();
		++idx;
		int prev = idx;
		for (; idx < frameHeader.size(); ++idx) {
			if (frameHeader.byteAt(idx) == 0)
				break;
		}
		String channelName = frameHeader.substring(prev, idx).toStringUtf8();
		++idx;
		// The & 0xff masks stop sign extension, so a byte such as 0x80 adds 128 rather than a
		// negative value.
		int channelId = frameHeader.byteAt(idx++) & 0xff;
		channelId |= (frameHeader.byteAt(idx++) & 0xff) << 8;
		channelId |= (frameHeader.byteAt(idx++) & 0xff) << 16;
		channelId |= (frameHeader.byteAt(idx++) & 0xff) << 24;

		// The header must end exactly after the id; any trailing bytes make the frame invalid.
		if (idx != frameHeader.size()) {
			logger.error("invalid event message frame: " + MessageUtils.hexAndAsciiDump(frameHeader));
			return null;
		}

		ZMQChannelMessage message = doNewChannelMessage();
		message.setType(type);
		message.setChannelId(channelId);
		message.setChannelName(channelName);
		message.setByteString(frameContent);
		if (this.context.isDebug()) {
			logger.info("Read event data from " + this.getRemote() + ":\n\t"
					+ MessageUtils.hexAndAsciiDump(frameContent));
		}
		return message;
	}

	/**
	 * ZeroMQ subscriptions match a prefix of the first frame, and that frame starts with the type,
	 * so this filters events by type prefix. A disposed pipe ignores the call.
	 */
	@Override
	public void listenTo(String eventType) {
		// if the socket is somehow disposed, we may get a NPE
		if (this.socket != null)
			this.socket.subscribe(eventType.getBytes());
	}
};
