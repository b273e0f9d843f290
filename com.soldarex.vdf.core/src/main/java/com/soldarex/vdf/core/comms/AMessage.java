package com.soldarex.vdf.core.comms;

/**
 * A message as it travels through a pipe: the protobuf type name plus the encoded payload, which
 * the pipe's {@link AMessageContext} writes and reads.
 */
public interface AMessage {
	/** The protobuf full name of the payload, e.g. "ml.vds.HelloEvent". */
	String getType();

	/**
	 * The value must be the protobuf full name, because decoding compares it with the builder's
	 * type. MessageUtils fills it from classNameToProtobufTypeName.
	 */
	void setType(String type);

	/** Debug text: type, sender and a dump of the payload. */
	String dump();
}
