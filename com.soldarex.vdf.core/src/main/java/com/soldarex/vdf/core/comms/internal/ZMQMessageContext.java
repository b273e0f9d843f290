/*
 * Converts between protobuf messages and ZeroMQ wire messages for one address, and polls many
 * readers at once. Decoding first checks that the wire type name matches the builder's protobuf
 * type, then merges the bytes. Encoding stores the serialized form of an initialized message.
 * pollReaders polls each distinct reader socket and drains every readable one into the result
 * list. getSocketLock hands out one lock object per address, so pipes to the same remote take
 * turns on their socket. The ZeroMQ context is supplied by the manager that creates this object.
 */
package com.soldarex.vdf.core.comms.internal;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.soldarex.vdf.core.comms.AMessage;
import com.soldarex.vdf.core.comms.AMessageContext;
import com.soldarex.vdf.core.comms.MessageAddress;
import com.soldarex.vdf.core.comms.MessageUtils;
import com.soldarex.vdf.core.comms.Timeout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class ZMQMessageContext extends AMessageContext {
	private ZMQ.Context zcontext;
	/**
	 * Filled lazily by getSocketLock; entries are never removed, so an address keeps the same lock
	 * for the life of this context.
	 */
	private Map<MessageAddress, Object> socketLocksByAddress = new HashMap<>();

	private static Logger logger = LoggerCreator.createLogger(ZMQMessageContext.class);

	protected ZMQMessageContext(MessageAddress address, ZMQ.Context zcontext) {
		super(address);
		this.zcontext = zcontext;
	}

	ZMQ.Context getContext() {
		return this.zcontext;
	}

	@Override
	public boolean decodeMessage(AMessage wireMessage, MessageLite.Builder protoMessageBuilder) {
		if (wireMessage == null)
			return false;
		ZMQMessage zmsg = (ZMQMessage) wireMessage;
		// A type mismatch returns false before merging, so the builder is left untouched.
		if (!zmsg.getType().equals(MessageUtils.classNameToProtobufTypeName(protoMessageBuilder))) {
			return false;
		}
		try {
			protoMessageBuilder.mergeFrom(zmsg.getByteString());
		}
		catch (InvalidProtocolBufferException e) {
			logger.error("failed to decode message: " + e.getMessage(), e);
			return false;
		}

		return true;
	}

	@Override
	public boolean encodeMessage(MessageLite protoMessage, AMessage wireMessage) {
		if (wireMessage == null) {
			logger.error("wireMessage is null");
			return false;
		}
		// A message missing required fields is refused rather than serialized.
		if (!protoMessage.isInitialized()) {
			logger.error("protoMessage '" + MessageUtils.classNameToProtobufTypeName(protoMessage)
					+ "' is not initialized");
			return false;
		}
		ZMQMessage zmsg = (ZMQMessage) wireMessage;
		ByteString bs = protoMessage.toByteString();
		zmsg.setByteString(bs);
		return true;
	}

	@Override
	public boolean pollReaders(List<MessageReaderContext> list, List<AvailableReaderMessage> messages, Timeout waitFor) {
		if (waitFor != null)
			waitFor.setTimedOut(false);
		messages.clear();
		// Both arrays are sized for every reader, but only the first count slots are filled and
		// passed to poll.
		ZMQ.PollItem[] items = new ZMQ.PollItem[list.size()];
		MessageReaderContext[] backMap = new MessageReaderContext[list.size()];
		// Readers sharing one socket are polled once; only the first reader context seen for that
		// socket goes into backMap, so that reader alone drains the shared socket.
		Set<ZMQ.Socket> visited = new HashSet<ZMQ.Socket>();
		int count = 0;
		for (MessageReaderContext readerContext : list) {
			if (!(readerContext.reader instanceof ZMQMessagePipeBase)) {
				logger.warning("Ignoring non-ZMQ reader: " + readerContext.reader);
				continue;
			}
			ZMQMessagePipeBase zreader = (ZMQMessagePipeBase) readerContext.reader;
			ZMQ.Socket socket = zreader.getSocket();
			if (visited.add(socket)) {
				items[count] = new ZMQ.PollItem(socket, ZMQ.Poller.POLLIN);
				backMap[count] = readerContext;
				++count;
			}
		}
		// With no ZeroMQ readers there is nothing to wait on, so it returns false at once instead
		// of sleeping for the timeout.
		if (count == 0) {
			return false;
		}

		int ret;
		try {
			ret = ZMQ.poll(items, count, Timeout.getMs(waitFor));
		}
		catch (ZMQException e) {
			logger.error("Error in zmq_poll: " + e.getMessage(), e);
			return false;
		}
		// A timeout is a success with an empty list; callers tell it apart through the timed-out
		// flag on waitFor.
		if (ret == 0) {
			// no error. just timed out
			if (waitFor != null)
				waitFor.setTimedOut(true);
			return true;
		}
		for (int i = 0; i < count; i++) {
			if (items[i].isReadable()) {
				MessageReaderContext readerContext = backMap[i];
				while (true) {
					// drain every message currently available on this reader
					AMessage message = readerContext.reader.receiveNext(Timeout.ping());
					if (message == null)
						break;
					messages.add(new AvailableReaderMessage(readerContext.reader, message));
				}
			}
		}
		return true;
	}

	public Object getSocketLock(MessageAddress addr) {
		// Synchronizing on this makes two threads asking for the same address receive the same
		// lock object.
		synchronized (this) {
			Object lock = this.socketLocksByAddress.get(addr);
			if (lock == null) {
				lock = new Object();
				this.socketLocksByAddress.put(addr, lock);
			}
			return lock;
		}
	}
};
