package com.soldarex.vdf.core.comms;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

/**
 * Helpers for protobuf messages on pipes: wire type names, dumps, and one-call request/reply and
 * event sending.
 */
public final class MessageUtils {
	private static Logger logger = LoggerCreator.createLogger(MessageUtils.class);

	private MessageUtils() {
	}

	/**
	 * The protobuf full name of a generated message class, which is what the wire carries: e.g.
	 * ml.vds.VDSRequests.GetVersion.Reply gives "ml.vds.GetVersion.Reply".
	 */
	public static String classNameToProtobufTypeName(Class<?> messageClass) {
		try {
			// getDescriptor is static on generated classes, hence invoke(null). A class without it
			// throws NoSuchMethodException, which is rethrown as IllegalArgumentException.
			return ((Descriptor) messageClass.getMethod("getDescriptor").invoke(null)).getFullName();
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("not a generated protobuf message: " + messageClass.getName(), e);
		}
	}

	public static String classNameToProtobufTypeName(MessageLite message) {
		// message must be a full Message, not a lite-only one, or this cast throws
		// ClassCastException.
		return ((Message) message).getDescriptorForType().getFullName();
	}

	/** The type name of the message the builder builds. */
	public static String classNameToProtobufTypeName(MessageLite.Builder builder) {
		return classNameToProtobufTypeName(builder.getDefaultInstanceForType());
	}

	/** The bytes as two-digit hex numbers separated by spaces. */
	public static String hexDump(ByteString bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.size(); i++) {
			if (i > 0)
				sb.append(' ');
			// The mask keeps negative bytes to two digits, so byte -1 prints "ff" rather than
			// "ffffffff".
			sb.append(String.format("%02x", bytes.byteAt(i) & 0xff));
		}
		return sb.toString();
	}

	/** Lines of 16 bytes: offset, hex, then the printable characters ('.' for the others). */
	public static String hexAndAsciiDump(ByteString bytes) {
		StringBuilder sb = new StringBuilder();
		for (int offset = 0; offset < bytes.size(); offset += 16) {
			ByteString line = bytes.substring(offset, Math.min(offset + 16, bytes.size()));
			// The hex field is padded to 47 columns, the width of 16 bytes (32 digits plus 15
			// spaces), so the text column lines up even on a short last line. The second line
			// starts "0010".
			sb.append(String.format("%s%04x  %-47s  ", offset > 0 ? "\n" : "", offset, hexDump(line)));
			for (int i = 0; i < line.size(); i++) {
				int b = line.byteAt(i) & 0xff;
				sb.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
			}
		}
		return sb.toString();
	}

	/** Like the next method, for requests without an error reply. */
	public static boolean sendReceive(AMessagePipeRequestReply pipe, MessageLite command, MessageLite.Builder reply,
			Timeout waitFor) {
		return sendReceive(pipe, command, reply, null, waitFor);
	}

	/**
	 * Sends command and reads the answer into reply, or into error when the server answered with
	 * that type instead. True when an answer of either type arrived; false when the pipe is null,
	 * the exchange failed (waitFor tells whether it timed out) or the answer has another type.
	 */
	public static boolean sendReceive(AMessagePipeRequestReply pipe, MessageLite command, MessageLite.Builder reply,
			MessageLite.Builder error, Timeout waitFor) {
		if (pipe == null)
			return false;
		AMessageContext context = pipe.getContext();
		AMessage message = pipe.newMessage();
		// The type is set from the command itself, so the receiver sees the matching protobuf full
		// name.
		message.setType(classNameToProtobufTypeName(command));
		if (!context.encodeMessage(command, message))
			return false;
		AMessage answer = pipe.sendReceiveNext(message, waitFor);
		if (answer == null)
			return false;
		// reply is tried first. error is decoded only when the answer is not of reply's type.
		if (context.decodeMessage(answer, reply) || (error != null && context.decodeMessage(answer, error)))
			return true;
		logger.error("unexpected answer " + answer.getType() + " to " + message.getType());
		return false;
	}

	/** Publishes event on the channel through pipe; true when it was sent. */
	public static boolean sendEvent(AMessagePipeEventSender pipe, int channelId, String channelName, MessageLite event,
			Timeout waitFor) {
		AChannelMessage message = pipe.newChannelMessage();
		message.setType(classNameToProtobufTypeName(event));
		message.setChannelId(channelId);
		message.setChannelName(channelName);
		// If encoding fails, the && stops here, so nothing is sent.
		return pipe.getContext().encodeMessage(event, message) && pipe.sendNext(message, waitFor);
	}
}
