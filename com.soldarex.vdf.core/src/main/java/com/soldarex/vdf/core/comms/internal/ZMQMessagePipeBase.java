/*
 * Provides the shared machinery for ZeroMQ pipes. Each pipe wraps one socket, a single-socket
 * poller registered for the event mask the subclass passes in, and the lock shared by all pipes to
 * the same remote address. pollFor waits for readiness, sendMessages writes a multipart message,
 * and recvMessages reads a fixed number of frames; subclasses hold socketLock around these calls.
 * dispose unregisters and nulls the socket, and the send, receive and long-poll paths check for
 * that to stop.
 */
package com.soldarex.vdf.core.comms.internal;

import com.google.protobuf.ByteString;
import com.soldarex.vdf.core.comms.AMessageContext;
import com.soldarex.vdf.core.comms.AMessagePipe;
import com.soldarex.vdf.core.comms.MessageAddress;
import com.soldarex.vdf.core.comms.MessageUtils;
import com.soldarex.vdf.core.comms.Timeout;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public abstract class ZMQMessagePipeBase implements AMessagePipe {
	private static Logger logger = LoggerCreator.createLogger(ZMQMessagePipeBase.class);

	protected ZMQ.Poller poller;
	protected AMessageContext context;
	protected MessageAddress remote;
	protected String senderId;
	protected String id;
	protected ZMQ.Socket socket;
	protected Object socketLock;

	public ZMQMessagePipeBase(ZMQ.Socket socket, ZMQMessageContext context, int zmqMsgFlags, MessageAddress addr,
			String identity) {
		this.socket = socket;
		// Linger 0 makes closing the socket drop unsent messages instead of blocking on them.
		this.socket.setLinger(0);
		this.context = context;
		this.remote = addr;
		this.id = identity;
		// Pipes to the same address get the same lock object from the context.
		this.socketLock = context.getSocketLock(addr);
		poller = new ZMQ.Poller(1);
		poller.register(socket, zmqMsgFlags);
	}

	@Override
	public boolean isDisposed() {
		if (this.socket == null) {
			return true;
		}
		return false;
	}

	@Override
	public void dispose() {
		this.poller.unregister(this.socket);
		this.socket = null;
	}

	public ZMQMessage doNewMessage() {
		return new ZMQMessage();
	}

	public ZMQChannelMessage doNewChannelMessage() {
		return new ZMQChannelMessage();
	}

	protected boolean pollFor(int zmqEventMask, Timeout waitFor) {
		if (waitFor != null)
			waitFor.setTimedOut(false);
		// A null timeout, or one of Integer.MAX_VALUE ms or more, counts as forever. It is polled
		// in one-second slices so that a dispose from another thread is noticed within about a
		// second.
		boolean isForever = waitFor == null || waitFor.getMs() >= Integer.MAX_VALUE;
		if (isForever) {
			// Even the forever case is capped at Integer.MAX_VALUE ms, about 24.8 days, after
			// which it reports a timeout.
			long timeout = System.currentTimeMillis() + Integer.MAX_VALUE;
			do {
				if (this.poller.poll(1000) != 0)
					return true;
				/*
				 * now check if we're disposed - this break out of a loop will return false as well, so
				 * a disposed socket will never return results.
				 */
				if (isDisposed())
					return false;
			} while (System.currentTimeMillis() < timeout);
			if (waitFor != null)
				waitFor.setTimedOut(true);
			return false;
		}
		if (this.poller.poll(waitFor != null ? waitFor.getMs() : -1) == 0) {
			if (waitFor != null) {
				waitFor.setTimedOut(true);
			}
			return false;
		}
		return true;
	}

	protected boolean sendMessages(int flags, ByteString... msgs) {
		if (this.socket == null) {
			logger.error("socket is disposed to " + this.getRemote());
			return false;
		}
		for (int idx = 0; idx < msgs.length; ++idx) {
			ByteString msg = msgs[idx];
			if (this.context.isDebug()) {
				logger.info("Sending frame " + idx + ": " + MessageUtils.hexAndAsciiDump(msg));
			}
			// Every frame but the last carries SNDMORE, so the frames leave as one multipart
			// message. With two frames, frame 0 is flagged and frame 1 is not. NOBLOCK is then
			// cleared, so only the first frame can fail fast.
			if (!this.socket.send(msg.toByteArray(), flags | (idx + 1 < msgs.length ? ZMQ.SNDMORE : 0))) {
				return false;
			}
			// remove NOBLOCK
			flags &= ~ZMQ.NOBLOCK;
		}
		return true;
	}

	protected boolean recvMessages(int flags, ByteString[] msgs) {
		if (this.socket == null) {
			logger.error("socket is disposed to " + this.getRemote());
			return false;
		}
		try {
			for (int idx = 0; idx < msgs.length; ++idx) {
				// Only the first read uses the caller's NOBLOCK, because later frames of a
				// multipart message arrive together with the first.
				byte[] arr = this.socket.recv(flags);
				if (arr == null)
					return false;
				ByteString msg = ByteString.copyFrom(arr);
				msgs[idx] = msg;
				if (this.context.isDebug()) {
					logger.info("Read frame " + idx + ": " + MessageUtils.hexAndAsciiDump(msg));
				}
				// Every frame but the last must be followed by more. A message shorter than
				// msgs.length is rejected, leaving the earlier slots filled.
				if (idx + 1 < msgs.length && !this.socket.hasReceiveMore()) {
					logger.error("expected MORE after frame: " + MessageUtils.hexAndAsciiDump(msg));
					return false;
				}
				// remove NOBLOCK
				flags &= ~ZMQ.NOBLOCK;
			}
			return true;
		}
		catch (ZMQException e) {
			logger.error("failed to receive message: " + e.getMessage(), e);
			return false;
		}
	}

	@Override
	public AMessageContext getContext() {
		return this.context;
	}

	@Override
	public MessageAddress getRemote() {
		return this.remote;
	}

	public String getIdentity() {
		return this.id;
	}

	public String getSenderIdentity() {
		// Returns an empty string when no sender id has been set.
		return this.senderId != null ? this.senderId : "";
	}

	public void setSenderIdentity(String senderId) {
		this.senderId = senderId;
	}

	/**
	 * Package-visible so that ZMQMessageContext.pollReaders can poll this socket directly.
	 */
	ZMQ.Socket getSocket() {
		return this.socket;
	}
};
