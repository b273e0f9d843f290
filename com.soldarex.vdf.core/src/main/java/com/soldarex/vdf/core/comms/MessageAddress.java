package com.soldarex.vdf.core.comms;

import java.util.Objects;

/**
 * Where a pipe connects: a transport, a base address and an identity (empty for a physical
 * address). The string form is "tcp://host:port" for SOCKET and "inproc://name" for LOOPBACK,
 * followed by "?identity" when the identity is not empty; the empty address reads "".
 */
public class MessageAddress {
	public enum Transport {
		/**
		 * NONE has no scheme, so fromString produces it only as the empty address.
		 */
		NONE(""), LOOPBACK("inproc://"), SOCKET("tcp://");

		private final String scheme;

		private Transport(String scheme) {
			this.scheme = scheme;
		}
	}

	private final Transport transport;
	private final String baseAddress;
	private final String identity;

	/** The empty address. */
	public MessageAddress() {
		this(Transport.NONE, "", "");
	}

	public MessageAddress(Transport transport, String baseAddress, String identity) {
		this.transport = transport;
		this.baseAddress = baseAddress;
		this.identity = identity;
	}

	/**
	 * Parses the string form; anything else, such as a bare port number, gives the empty address.
	 */
	public static MessageAddress fromString(String text) {
		for (Transport transport : new Transport[] { Transport.LOOPBACK, Transport.SOCKET }) {
			if (text != null && text.startsWith(transport.scheme)) {
				String rest = text.substring(transport.scheme.length());
				int pos = rest.indexOf('?');
				String base = pos < 0 ? rest : rest.substring(0, pos);
				if (!base.isEmpty())
					return new MessageAddress(transport, base, pos < 0 ? "" : rest.substring(pos + 1));
			}
		}
		// A null text also ends up here.
		return new MessageAddress();
	}

	public boolean empty() {
		return this.transport == Transport.NONE;
	}

	public Transport getTransport() {
		return this.transport;
	}

	/** "host:port" for SOCKET, a name for LOOPBACK. */
	public String getBaseAddress() {
		return this.baseAddress;
	}

	public String getIdentity() {
		return this.identity;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(obj instanceof MessageAddress))
			return false;
		MessageAddress other = (MessageAddress) obj;
		return this.transport == other.transport && this.baseAddress.equals(other.baseAddress)
				&& this.identity.equals(other.identity);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.transport, this.baseAddress, this.identity);
	}

	@Override
	public String toString() {
		if (empty())
			return "";
		// For a non-empty base this is the form fromString parses back into an equal address.
		return this.transport.scheme + this.baseAddress + (this.identity.isEmpty() ? "" : "?" + this.identity);
	}
}
