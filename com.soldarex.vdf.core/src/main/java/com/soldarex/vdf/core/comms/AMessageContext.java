package com.soldarex.vdf.core.comms;

import com.google.protobuf.MessageLite;

import java.util.List;

/**
 * The messaging state for one address: it encodes and decodes messages, polls readers and hands
 * out pipes through its {@link AMessagePipeProvider}.
 */
public abstract class AMessageContext {
	/**
	 * The address is fixed at construction, since there is no setter.
	 */
	private MessageAddress address;
	private AMessagePipeProvider messagePipeProvider;

	protected AMessageContext(MessageAddress address) {
		this.address = address;
	}

	public MessageAddress getAddress() {
		return this.address;
	}

	public AMessagePipeProvider getMessagePipeProvider() {
		return this.messagePipeProvider;
	}

	/**
	 * getMessagePipeProvider returns null until this has been called.
	 */
	public void setMessagePipeProvider(AMessagePipeProvider messagePipeProvider) {
		this.messagePipeProvider = messagePipeProvider;
	}

	/** Whether the pipes log every frame; nothing in the plug-in turns this on. */
	public boolean isDebug() {
		// This is always false here, so frames are logged only when a subclass overrides it.
		return false;
	}

	/**
	 * Reads the payload of wireMessage into protoMessageBuilder; false when the message is null,
	 * of another type or cannot be decoded.
	 */
	public abstract boolean decodeMessage(AMessage wireMessage, MessageLite.Builder protoMessageBuilder);

	/** Writes protoMessage as the payload of wireMessage; false when protoMessage is incomplete. */
	public abstract boolean encodeMessage(MessageLite protoMessage, AMessage wireMessage);

	/**
	 * Waits up to waitFor for any of the readers in list, then fills messages with everything they
	 * have. A plain timeout is a success; false means the readers could not be polled.
	 */
	public abstract boolean pollReaders(List<MessageReaderContext> list, List<AvailableReaderMessage> messages,
			Timeout waitFor);

	/** A reader to poll, with the object its owner attached to it. */
	public static class MessageReaderContext {
		public AMessagePipeEventListener reader;
		public Object userContext;

		public MessageReaderContext(AMessagePipeEventListener reader, Object userContext) {
			this.reader = reader;
			this.userContext = userContext;
		}
	}

	/** A message received by a polled reader. */
	public static class AvailableReaderMessage {
		/**
		 * This is the polled listener the message came from. EventMonitor.takeAllEvents matches it
		 * by identity, not by equals.
		 */
		public AMessagePipeEventListener reader;
		public AMessage message;

		public AvailableReaderMessage(AMessagePipeEventListener reader, AMessage message) {
			this.reader = reader;
			this.message = message;
		}
	}
}
