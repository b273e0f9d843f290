/*
 * Stand-in for the request dispatch of the Virtual Device Server (VDS): one table per REP socket
 * (the server's main socket and each sparse device's), answering the client's framing
 * (comms/internal/ZMQMessagePipeRequestReply): a request is [sender][type name][payload], a reply
 * the same three frames, the type name being the protobuf full name of the message.
 */
package com.soldarex.vdf.stubs.vds;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ml.vds.VDSRequests;

import org.zeromq.ZMQ;

/**
 * Request handlers by wire type name. A handler gets the parsed request and returns the reply
 * message, which may be an error message of the request; a request without a handler, or one
 * that cannot be parsed, gets an ml.vds.Error.
 */
public class Requests {
	/** Answers one request. */
	public interface Handler<T extends Message> {
		Message answer(T request) throws Exception;
	}

	private interface Parsing {
		Message answer(byte[] payload) throws Exception;
	}

	private final Map<String, Parsing> handlers = new HashMap<>();
	private final String owner;

	/** owner names the socket's owner in error messages and in the sender frame. */
	public Requests(String owner) {
		this.owner = owner;
	}

	/** Registers handler for requests of the prototype's type, replacing any earlier one. */
	@SuppressWarnings("unchecked")
	public <T extends Message> void on(T prototype, Handler<T> handler) {
		this.handlers.put(typeName(prototype), payload -> handler.answer((T) prototype.getParserForType().parseFrom(payload)));
	}

	/** Reads one request from the REP socket and sends its reply. */
	public void answer(ZMQ.Socket socket, boolean log) {
		List<byte[]> frames = new ArrayList<>();
		do {
			frames.add(socket.recv(0));
		} while (socket.hasReceiveMore());

		Message reply;
		if (frames.size() != 3) {
			reply = error("expected 3 frames, got " + frames.size());
		} else {
			String type = new String(frames.get(1), StandardCharsets.UTF_8);
			if (log)
				System.err.println(this.owner + ": " + type);
			Parsing handler = this.handlers.get(type);
			try {
				reply = handler != null ? handler.answer(frames.get(2)) : error(this.owner + " does not answer " + type);
			} catch (InvalidProtocolBufferException e) {
				reply = error("cannot parse " + type + ": " + e.getMessage());
			} catch (Exception e) {
				reply = error(type + " failed: " + e);
			}
		}
		socket.send(this.owner.getBytes(StandardCharsets.UTF_8), ZMQ.SNDMORE);
		socket.send(typeName(reply).getBytes(StandardCharsets.UTF_8), ZMQ.SNDMORE);
		socket.send(reply.toByteArray(), 0);
	}

	/** The wire type name of a message: its protobuf full name. */
	public static String typeName(Message message) {
		return message.getDescriptorForType().getFullName();
	}

	/** The server's general error reply. */
	public static VDSRequests.Error error(String message) {
		return VDSRequests.Error.newBuilder().setMessage(message).build();
	}
}
