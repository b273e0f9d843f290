/*
 * Checks that fromString parses both schemes with an identity after '?', that toString gives the
 * same text back, and that text without a known scheme or base reads as the empty address.
 */
package com.soldarex.vdf.core.comms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MessageAddressTest {
	@Test
	void tcpAddressRoundTrips() {
		MessageAddress addr = MessageAddress.fromString("tcp://localhost:17955?client.1");
		assertEquals(new MessageAddress(MessageAddress.Transport.SOCKET, "localhost:17955", "client.1"), addr);
		assertEquals("tcp://localhost:17955?client.1", addr.toString());
	}

	@Test
	void inprocAddressRoundTrips() {
		MessageAddress addr = MessageAddress.fromString("inproc://default?events");
		assertEquals(new MessageAddress(MessageAddress.Transport.LOOPBACK, "default", "events"), addr);
		assertEquals("inproc://default?events", addr.toString());
	}

	@Test
	void unparseableTextGivesEmptyAddress() {
		for (String text : new String[] { "17955", "localhost:17955", "tcp://", "", null }) {
			MessageAddress addr = MessageAddress.fromString(text);
			assertTrue(addr.empty(), String.valueOf(text));
			assertEquals(new MessageAddress(), addr);
		}
	}
}
