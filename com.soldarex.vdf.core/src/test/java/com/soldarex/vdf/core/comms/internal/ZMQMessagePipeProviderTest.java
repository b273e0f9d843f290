package com.soldarex.vdf.core.comms.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.soldarex.vdf.core.comms.MessageAddress;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.zeromq.ZMQ;

/** The pipe provider's sockets */
class ZMQMessagePipeProviderTest {

	@Test
	void aServerOnATakenPortMovesToAnotherAndClosesTheSocketThatFailed() {
		// the pipes take their sender identity from the server registry, which is native
		System.loadLibrary("vdsIntf");
		ZMQ.Context zcontext = ZMQ.context(1);
		// This REP socket takes the port first, so the server's bind to that same port fails.
		ZMQ.Socket taken = zcontext.socket(ZMQ.REP);
		int port = taken.bindToRandomPort("tcp://*");
		MessageAddress address = new MessageAddress(MessageAddress.Transport.SOCKET, "localhost:" + port, "");
		ZMQMessageContext context = new ZMQMessageContext(address, zcontext);
		context.setMessagePipeProvider(new ZMQMessagePipeProvider(context));
		ZMQMessagePipeBase server = (ZMQMessagePipeBase) context.getMessagePipeProvider().getRequestReplyServer(address, "");
		// The server has moved, so its remote address differs from the one it was asked for.
		assertNotEquals(address, server.getRemote());
		// Only the server socket and the taken one are closed here. The socket whose bind failed
		// must already have been closed by the provider, or term never returns.
		server.getSocket().close();
		taken.close();
		// the context ends only once every socket made on it is closed
		assertTimeoutPreemptively(Duration.ofSeconds(5), zcontext::term);
	}
}
