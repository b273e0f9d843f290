package com.soldarex.vdf.core.comms;

import com.soldarex.vdf.core.comms.AMessageContext.AvailableReaderMessage;
import com.soldarex.vdf.core.comms.AMessageContext.MessageReaderContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Polls an event listener and queues what it receives, so the polling thread can take the events
 * and dispatch them.
 */
public class EventMonitor {
	private AMessagePipeEventListener reader;
	private List<MessageReaderContext> readers;
	private List<AvailableReaderMessage> events = new ArrayList<>();

	/**
	 * @param reader
	 *            the listener to poll
	 * @param readerContext
	 *            kept with the reader for the context's poll
	 */
	public EventMonitor(AMessagePipeEventListener reader, Object readerContext) {
		this.reader = reader;
		// The singleton list is immutable, so the context's poll always sees exactly this one
		// reader.
		this.readers = Collections.singletonList(new MessageReaderContext(reader, readerContext));
	}

	/**
	 * Waits up to waitFor for events and queues every one received. Returns true also when none
	 * came, false once the listener is disposed or cannot be polled.
	 */
	public boolean consumeEvents(Timeout waitFor) {
		if (this.reader.isDisposed())
			return false;
		// Messages go into a fresh list first, so a failed poll adds nothing to the queue.
		List<AvailableReaderMessage> messages = new ArrayList<>();
		if (!this.reader.getContext().pollReaders(this.readers, messages, waitFor))
			return false;
		this.events.addAll(messages);
		return true;
	}

	/**
	 * Removes and returns the queued events of fromReader, oldest first; null takes every queued
	 * event.
	 */
	public AMessage[] takeAllEvents(AMessagePipeEventListener fromReader) {
		List<AMessage> taken = new ArrayList<>();
		// removeIf keeps the order of what remains. The reader is compared by identity.
		this.events.removeIf(event -> {
			if (fromReader != null && event.reader != fromReader)
				return false;
			taken.add(event.message);
			return true;
		});
		// When nothing matches, this is an empty array, never null.
		return taken.toArray(new AMessage[0]);
	}
}
