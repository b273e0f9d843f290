package com.soldarex.vdf.core.comms;

import java.util.List;

/**
 * A pipe receiving the events published at its remote address, limited to the subscribed types.
 */
public interface AMessagePipeEventListener extends AMessagePipe {
	/** Returns null when nothing arrived within waitFor. */
	AMessage receiveNext(Timeout waitFor);

	/** Waits up to waitFor for an event, then returns every event available. */
	List<AMessage> receiveAllNext(Timeout waitFor);

	/** Subscribes to every event whose type name starts with eventType. */
	void listenTo(String eventType);
}
