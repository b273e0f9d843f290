package com.soldarex.vdf.core.comms.internal;

import com.soldarex.vdf.core.comms.AMessageContext;
import com.soldarex.vdf.core.comms.AMessagePipe;
import com.soldarex.vdf.core.comms.AMessagePipeEventListener;
import com.soldarex.vdf.core.comms.AMessagePipeEventSender;
import com.soldarex.vdf.core.comms.AMessagePipeProvider;
import com.soldarex.vdf.core.comms.AMessagePipeRequestReply;
import com.soldarex.vdf.core.comms.MessageAddress;
import com.soldarex.vdf.core.comms.MessageAddress.Transport;
import com.soldarex.vdf.core.comms.ServerRegistry;
import com.soldarex.vdf.core.comms.SocketRole;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.fx.core.log.LoggerCreator;
import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Socket;
import org.zeromq.ZMQException;

/** Base implementation class that handles the bulk of the work
 *  for a specific transport. */
public class ZMQMessagePipeProvider extends AMessagePipeProvider {
    private static org.eclipse.fx.core.log.Logger logger = LoggerCreator.createLogger(ZMQMessagePipeProvider.class);

    private static final int kSendReceiveTimeoutMs = 60000;

    /** Helper interface to abstract details of a transport-specific
     *  provider. */
    private interface TransportProvider {
        /** Resolves the specified identity to an exact address.
         * @param forceResolve if set, re-resolves an identity that
         *      may have been asigned a transport-specific address
         *      (e.g. a dynamic TCP port) */
        public MessageAddress resolve(String identity, boolean forceResolve);
    }

    /** Standard implementation of the transport provider for
     *  type LOOPBACK.  This essentially can be used for in-process
     *  communication
     */
    static class ZMQLoopbackAddressProvider implements TransportProvider {
        ZMQLoopbackAddressProvider(String theBase) {
            if (theBase == null || theBase.isEmpty())
                base = "_";
            else
                base = theBase;
        }
        
        public MessageAddress resolve(String identity, boolean forceResolve) {
            // Loopback identities are not assigned a specific address
            // beyond their identity.
            if (identity == null || identity.isEmpty())
                return new MessageAddress(Transport.LOOPBACK, base, "");
            else
                return new MessageAddress(Transport.LOOPBACK, base + "." + identity, "");
        }
        private String base;
    }
    /** Standard implementation of a transport provider that uses
     *  TCP/IP sockets.  It will assign an ephemeral port the first
     *  time an identity is resolved, and keep a registry of these
     *  port allocations per identity.  
     *  The specified port is registered for the empty identity.
     */
    static class ZMQSocketAddressProvider implements TransportProvider {
        ZMQSocketAddressProvider(String host, int port) {
            this.port = port;
            if (host == null || host.isEmpty())
                base = "localhost:";
            else
                base = host + ":";
            // Pre-assign the port so that it is marked as used.
            idToPort.put("", port);
        }
        String getBase() { return base; }
        int getPort() { return port; } 

        public MessageAddress resolve(String identity, boolean forceResolve) {
            // An identity seen before reuses its port unless forceResolve is set; the empty
            // identity maps to the configured port from the constructor.
            Integer thePort = idToPort.get(identity);
            if (thePort == null || forceResolve) {
                try {
                    thePort = getEphemeralPort();
                } catch (IOException e) {
                    // A failed port allocation yields an empty address, which callers treat as
                    // "cannot resolve" rather than as an error.
                    return new MessageAddress();
                }
                // The new port replaces any earlier one, so later resolves of this identity return
                // the re-resolved port.
                idToPort.put(identity, thePort);
            }
            return new MessageAddress(Transport.SOCKET, base + thePort, "");
        }
        
        protected String base; 
        protected int port;
        
        /** Map of identity -> port */
        protected Map<String, Integer> idToPort = new HashMap<>();
    }


    /** Asks the OS for a free port in the ephemeral range. */
    private static int getEphemeralPort() throws IOException {
        int port = 0;
        ServerSocket sock = null;
        try { 
            // Port 0 asks the OS for any free port; the socket is closed right away, so another
            // process could claim the port before ZMQ binds it, which is what the retry loop in
            // resolveAddressAndCreatePipe covers.
            sock = new ServerSocket(0);
            sock.setReuseAddress(true);
            port = sock.getLocalPort();
            try { sock.close(); } catch (IOException e) { /* ignore */ }
            return port;
        } catch (IOException e) {
        } finally {
            if (sock != null) {
                try { sock.close(); } catch (IOException e) {}
            }
        }
        // Reached only when the ServerSocket could not be opened, since the success path returns
        // from inside the try.
        throw new IOException("failed to allocate ephemeral port");
    }
    
    private static class BaseAndTransport {
        public BaseAndTransport(String base, Transport transport) {
            this.base = base;
            this.transport = transport;
        }
        String base;
        Transport transport; 
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((base == null) ? 0 : base.hashCode());
            result = prime * result
                    + ((transport == null) ? 0 : transport.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            BaseAndTransport other = (BaseAndTransport) obj;
            if (base == null) {
                if (other.base != null)
                    return false;
            } else if (!base.equals(other.base))
                return false;
            if (transport != other.transport)
                return false;
            return true;
        }
    }

    static class HostAndPort {
        public HostAndPort(String host, int port) {
            this.host = host;
            this.port = port;
        }
        private String host;
        private int port;
    }


    public ZMQMessagePipeProvider(ZMQMessageContext context) {
        this.messageContext = context;
    }

    /** Disposes of all resources associated with this provider. */
    @Override
    public synchronized void cleanup() {
        // Every cached pipe is disposed before the maps are cleared; providers are cleared too, so
        // ports handed out earlier are forgotten.
        for (Map<?,? extends AMessagePipe> map :
            new Map[] { reqRepServers, reqRepClients, eventSenders, eventListeners }) {
            
            for (AMessagePipe pipe : map.values()) {
                pipe.dispose();
            }
            map.clear();
        }

        transportProviders.clear();
    }

    @Override
    public AMessageContext getContext() { return messageContext; }

    /** Resolves the address so that it points to a specific address.
     * @param forceResolve forces re-resolution of an address that
     *  may be bound to a transport-specific address (e.g. a 
     *  dynamic TCP port).  Most of the time should set to false. */
    @Override
    public MessageAddress resolve(MessageAddress addr, boolean forceResolve) {
        TransportProvider prov = ensureProvider(addr);
        if (prov == null)
            return new MessageAddress();
        
        MessageAddress resolved = prov.resolve(addr.getIdentity(), forceResolve);
        if (messageContext != null && messageContext.isDebug())
            logger.info("Resolved address for " + addr + " is " + resolved);
        return resolved;
    }

    /** Returns a URL that can be used to identify a unique message
     *  address.  The format is the following:
     *  transport://base?identity
     * */
    public String getURL(MessageAddress addr) {
        TransportProvider prov = ensureProvider(addr);
        if (prov == null)
            return "";

        String url;

        switch (addr.getTransport()) {
        case LOOPBACK: 
            url = "inproc://" + addr.getBaseAddress();
            break;
        case SOCKET:
            url = "tcp://" + addr.getBaseAddress();
            break;
        default:
            return "";
        }
        
        if (!addr.getIdentity().isEmpty())
            url += "?" + addr.getIdentity();
        return url;
    }

    /** Helper method that actually connects or binds to a socket,  */
    protected void bindOrConnect(ZMQ.Socket socket, MessageAddress resolved, SocketRole role) {
        // Both client and server get resolved to a specific address.  For clients, it states what the
        // destination may be and for server it is what the address must actually be used for.
        String url = getURL(resolved);
        // A socket that cannot bind or connect is closed before the caller retries with another.
        try {
            if (role == SocketRole.SERVER) {
                if (resolved.getTransport() == MessageAddress.Transport.SOCKET) {
                    // for a bind on tcp, we just replace the host address with an any operation
                    url = url.replace("localhost", "*");
                }
                socket.bind(url);
            } else {
                socket.connect(url);
            }
        } catch (ZMQException e) {
            socket.close();
            throw e;
        }
    }
    
    protected ZMQMessageContext getZMQContext() { return messageContext; }

    /** Helper method that performs generic address resolution and pipe creation,
     *  with an ephemeral retry mechanism.
     */
    protected <T> T resolveAddressAndCreatePipe(String pipeType, MessageAddress addr, Function<MessageAddress, T> pipeCreator) {
        MessageAddress resolved = null;
        int ephemeralFailureRetries = 0;
        // Each failed attempt re-resolves with forceResolve set, so a socket address gets a fresh
        // ephemeral port; loopback addresses resolve the same way every time, so a loopback
        // failure just repeats up to kEphemeralFailureRetries times.
        while (ephemeralFailureRetries < kEphemeralFailureRetries) {
            try {
                // Re-resolve on failure - causes a new arbitrary port to
                // be resolved.
                resolved = resolve(addr, ephemeralFailureRetries > 0);
                // An empty address means no provider could be made (NONE transport or an
                // unparsable host:port), so no attempt to create a socket is made.
                if (resolved.empty())
                    return null;
                return pipeCreator.apply(resolved);
            } catch (ZMQException e) {
                // Creating the socket failed; retry with a newly resolved address.
                ++ephemeralFailureRetries;
            }
        }
        // Only reached once every retry threw ZMQException; resolved holds the address from the
        // last attempt.
        logger.error("failed to create " + pipeType + " socket for " + addr + " (" + resolved + ") after " + ephemeralFailureRetries + " tries");
        return null;
    }
    
    @Override
    public synchronized AMessagePipeRequestReply getRequestReplyServer(MessageAddress addr, String identity) {
        RemoteAndIdentityKey key = new RemoteAndIdentityKey(addr, identity);
        AMessagePipeRequestReply pipe = reqRepServers.get(key);
        if (pipe != null) {
            return pipe;
        }

        // The lambda stores the pipe in the cache itself, so only a successful bind is cached; a
        // throw before put leaves the map untouched.
        pipe = resolveAddressAndCreatePipe("request/reply server", addr, (resolved) -> {
            Socket socket = messageContext.getContext().socket(ZMQ.REP);
            bindOrConnect(socket, resolved, SocketRole.SERVER);
            socket.setSendTimeOut(kSendReceiveTimeoutMs);
            ZMQMessagePipeRequestReply reqRep = new ZMQMessagePipeRequestReply(messageContext, resolved, socket, identity);
            reqRep.setSenderIdentity(ServerRegistry.instance().getSenderIdentity());
            reqRepServers.put(key, reqRep);
            return reqRep;
        });

        return pipe;
    }

    @Override
    public synchronized AMessagePipeRequestReply getRequestReplyClient(MessageAddress addr, String identity) {
        RemoteAndIdentityKey key = new RemoteAndIdentityKey(addr, identity);
        AMessagePipeRequestReply pipe = reqRepClients.get(key);
        if (pipe != null)
            return pipe;

        pipe = resolveAddressAndCreatePipe("request/reply client", addr, (resolved) -> {
            Socket socket = messageContext.getContext().socket(ZMQ.REQ);
            bindOrConnect(socket, resolved, SocketRole.CLIENT);
            socket.setReceiveTimeOut(kSendReceiveTimeoutMs);
            ZMQMessagePipeRequestReply reqRep = new ZMQMessagePipeRequestReply(messageContext, resolved, socket, identity);
            reqRep.setSenderIdentity(ServerRegistry.instance().getSenderIdentity());
            reqRepClients.put(key, reqRep);
            return reqRep;
        });

        return pipe;
    }

    @Override
    public synchronized AMessagePipeEventSender getEventSender(MessageAddress addr, String identity, SocketRole role) {
        RemoteAndIdentityKey key = new RemoteAndIdentityKey(addr, identity);
        AMessagePipeEventSender pipe = eventSenders.get(key);
        if (pipe != null)
            return pipe;

        pipe = resolveAddressAndCreatePipe("event sender", addr, (resolved) -> {
            Socket socket = messageContext.getContext().socket(ZMQ.PUB);
            // The socket identity is the resolved address text, so it differs after an ephemeral
            // re-resolve.
            socket.setIdentity(resolved.toString().getBytes());
            bindOrConnect(socket, resolved, role);
            socket.setSendTimeOut(kSendReceiveTimeoutMs);
            ZMQMessagePipeEventSender sender = new ZMQMessagePipeEventSender(messageContext, resolved, socket, identity);
            sender.setSenderIdentity(ServerRegistry.instance().getSenderIdentity());
            eventSenders.put(key, sender);
            return sender;
        });

        return pipe;   
    }

    @Override
    public synchronized AMessagePipeEventListener getEventListener(MessageAddress addr, String identity, SocketRole role) {
        RemoteAndIdentityKey key = new RemoteAndIdentityKey(addr, identity);
        AMessagePipeEventListener pipe = eventListeners.get(key);
        if (pipe != null)
            return pipe;

        pipe = resolveAddressAndCreatePipe("event listener", addr, (resolved) -> {
            Socket socket = messageContext.getContext().socket(ZMQ.SUB);
            socket.setIdentity(resolved.toString().getBytes());
            bindOrConnect(socket, resolved, role);
            socket.setReceiveTimeOut(kSendReceiveTimeoutMs);
            ZMQMessagePipeEventListener listener = new ZMQMessagePipeEventListener(messageContext, resolved, socket, identity);
            listener.setSenderIdentity(ServerRegistry.instance().getSenderIdentity());
            eventListeners.put(key, listener);
            return listener;
        });

        return pipe;
    }

    
    /** Parses a host[:port] string and returns the structure. */
    protected HostAndPort parseHostPort(String base) {
        String host = "";
        int port = 0;
        host = base;
        // The last colon is used, so in "host:123" the port is 123; a base with no colon gets the
        // default port and keeps the whole string as host.
        int pos = base.lastIndexOf(':');
        if (pos < 0) {
            // Default port number used if no port is supplied for the network host
            port = 17955;
        } else {
            try {
                port = Integer.valueOf(base.substring(pos + 1));
            } catch (NumberFormatException e) {
                // A non-numeric or empty port, e.g. "host:", is reported as
                // IllegalArgumentException, which ensureProvider logs and turns into a null
                // provider.
                throw new IllegalArgumentException("Invalid port in " + base);
            }
            host = base.substring(0, pos);
        }
        // An empty host, as in ":5000", falls back to localhost, which the server bind later
        // replaces with "*".
        if (host.isEmpty())
            host = "localhost";
        return new HostAndPort(host, port);
    }
    
    protected TransportProvider ensureProvider(MessageAddress addr) {
        TransportProvider prov = null;

        String base = addr.getBaseAddress();
        MessageAddress.Transport transport = addr.getTransport();
        // Providers are cached per base and transport, so the identity-to-port table is shared by
        // every address with the same base.
        BaseAndTransport key = new BaseAndTransport(base, transport);
        prov = transportProviders.get(key);
        if (prov != null)
            return prov;
        
        switch (transport) {
        // NONE has no provider; callers turn null into an empty address or an empty URL.
        case NONE: return null;
        case LOOPBACK:
            prov = new ZMQLoopbackAddressProvider(base);
            break;
        case SOCKET:
            HostAndPort hostAndPort;
            try {
                hostAndPort = parseHostPort(base);
            } catch (IllegalArgumentException e) {
                logger.error(e.getLocalizedMessage(), e);
                return null;
            }
            prov = new ZMQSocketAddressProvider(hostAndPort.host, hostAndPort.port);
            break;
        default:    
            throw new IllegalArgumentException("unknown transport: " + transport); 
        }
        
        transportProviders.put(key, prov);
        return prov;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized void disposePipe(AMessagePipe pipe) {
        // Pipes are matched by identity, not equals, and only the first match is removed; the
        // return stops the scan so one pipe is never disposed twice.
        for (Map<?, ? extends AMessagePipe> map :
            new Map[] { reqRepServers, reqRepClients, eventSenders, eventListeners }) {
            for (Iterator<? extends Map.Entry<?, ? extends AMessagePipe>> iter =
                    ((Map<?, AMessagePipe>)map).entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry<?, ? extends AMessagePipe> ent = iter.next();
                if (ent.getValue() == pipe) {
                    iter.remove();
                    pipe.dispose();
                    return;
                }
            }
        }
        // A pipe not held in any map is still disposed, unless it already was, so callers can hand
        // over any pipe.
        if (!pipe.isDisposed()) {
            pipe.dispose();
            logger.warning("disposing unknown pipe " + pipe.getRemote());
        }
    }

    private ZMQMessageContext messageContext;
    
    /** List of vectors used to resolve an identity to a specific
     *  endpoint/socket address. */
    private Map<BaseAndTransport, TransportProvider> transportProviders =
            new HashMap<>();

    private static class RemoteAndIdentityKey {
        public RemoteAndIdentityKey(MessageAddress addr, String identity) {
            this.address = addr;
            this.identity = identity;
        }
        MessageAddress address;
        String identity;
        
        @Override
        public int hashCode() {
            final int prime = 31;
            // Built from the unresolved address and the identity, so a cache lookup hits before
            // any resolution or port allocation takes place.
            int result = 1;
            result = prime * result
                    + ((address == null) ? 0 : address.hashCode());
            result = prime * result
                    + ((identity == null) ? 0 : identity.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RemoteAndIdentityKey other = (RemoteAndIdentityKey) obj;
            if (address == null) {
                if (other.address != null)
                    return false;
            } else if (!address.equals(other.address))
                return false;
            if (identity == null) {
                if (other.identity != null)
                    return false;
            } else if (!identity.equals(other.identity))
                return false;
            return true;
        }
        
    }

    /** Map of all pipes currently configured with the address of the
     *  "fullly-specified" address that may have an identity (see the
     *  MessageAddress semantics).  Identity is generally set to "" if
     *  none is to be used. 
     */
    private Map<RemoteAndIdentityKey, ZMQMessagePipeRequestReply> reqRepServers =
            new HashMap<>();
    private Map<RemoteAndIdentityKey, ZMQMessagePipeRequestReply> reqRepClients =
            new HashMap<>();
    private Map<RemoteAndIdentityKey, ZMQMessagePipeEventSender> eventSenders =
            new HashMap<>();
    private Map<RemoteAndIdentityKey, ZMQMessagePipeEventListener> eventListeners =
            new HashMap<>();

    /** Maximum number of times to try with a new ephemeral port if we
     *  detect an inability to bind to the provided address.  This is
     *  also the number of times an address will be re-resolved. */
    static int kEphemeralFailureRetries = 5;

}
