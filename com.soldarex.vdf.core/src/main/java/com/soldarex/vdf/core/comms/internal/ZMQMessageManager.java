/*
 * Creates one ZMQMessageContext per address and caches it; all of them share a single ZeroMQ
 * context, created on the first request and closed by cleanup. The manager also works out where
 * the server is: first the ML_VDS_ADDRESS environment value, then servers found through the
 * registry, and last a fixed local TCP address.
 */
package com.soldarex.vdf.core.comms.internal;

import com.soldarex.vdf.core.comms.AMessageContext;
import com.soldarex.vdf.core.comms.AMessageManager;
import com.soldarex.vdf.core.comms.MessageAddress;
import com.soldarex.vdf.core.comms.ServerDescriptor;
import com.soldarex.vdf.core.comms.ServerRegistry;
import com.soldarex.vdf.core.comms.Timeout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;
import org.zeromq.ZMQ;

public class ZMQMessageManager implements AMessageManager {
	private static Logger logger = LoggerCreator.createLogger(ZMQMessageManager.class);

	private Map<MessageAddress, ZMQMessageContext> contexts = new HashMap<>();
	private ZMQ.Context zcontext;

	@Override
	public void cleanup() {
		// Because contexts are cleared before the ZeroMQ context is closed, the next getContext
		// builds a fresh ZeroMQ context and new message contexts.
		contexts.clear();
		if (zcontext != null) {
			zcontext.close();
			zcontext = null;
		}
	}

	@Override
	public MessageAddress getDefaultProcessLoopbackAddress() {
		return new MessageAddress(MessageAddress.Transport.LOOPBACK, "default", "");
	}

	@Override
	public MessageAddress getServerAddress() {
		MessageAddress addr = null;
		String env = System.getenv("ML_VDS_ADDRESS");
		if (env != null) {
			// A value that is not a valid address but parses as an integer is taken as a localhost
			// port. For example, "17955" becomes the socket address localhost:17955. Any other
			// value is logged and falls through to discovery.
			addr = MessageAddress.fromString(env);
			if (addr.empty()) {
				try {
					Integer.valueOf(env);
					addr = new MessageAddress(MessageAddress.Transport.SOCKET, "localhost:" + env, "");
				}
				catch (NumberFormatException e) {
					logger.error("Invalid address or port for server: " + env, e);
				}
			}
		}

		if (addr != null && !addr.empty())
			return addr;

		ServerRegistry registry = ServerRegistry.instance();
		List<ServerDescriptor> descs = new ArrayList<>();
		// Discovery waits up to five seconds. If several servers answer, the first one listed is
		// used.
		if (registry.getServers(descs, Timeout.seconds(5)) && !descs.isEmpty()) {
			if (descs.size() > 1)
				logger.warning("More than one VDS is running: set ML_VDS_ADDRESS to select one");
			return descs.get(0).getAddress();
		}
		return getDefaultServerTcpAddress();
	}

	@Override
	public MessageAddress getDefaultServerTcpAddress() {
		return new MessageAddress(MessageAddress.Transport.SOCKET, "localhost:17955", "");
	}

	@Override
	public MessageAddress getDefaultServerIpcAddress() {
		return new MessageAddress();
	}

	@Override
	public AMessageContext getContext(MessageAddress addr) {
		ZMQMessageContext context = contexts.get(addr);
		if (context != null)
			return context;
		if (this.zcontext == null) {
			// The single ZeroMQ context is created with one I/O thread.
			this.zcontext = ZMQ.context(1);
		}
		context = new ZMQMessageContext(addr, this.zcontext);
		// Each context gets a pipe provider bound to it before it is cached and returned.
		context.setMessagePipeProvider(new ZMQMessagePipeProvider(context));
		contexts.put(addr, context);
		return context;
	}
}
