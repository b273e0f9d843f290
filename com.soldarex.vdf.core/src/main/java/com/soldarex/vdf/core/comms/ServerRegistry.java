package com.soldarex.vdf.core.comms;

import com.soldarex.vdf.core.vdsIntf.SharedMemory;
import com.soldarex.vdf.core.vdsIntf.SharedMemoryFactory;
import com.soldarex.vdf.core.vdsIntf.SharedMemoryType;
import com.soldarex.vdf.core.vdsIntf.SharedMutex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

/**
 * A ServerRegistry is an object storing the connection properties of VideoDataServers.
 * The information is stored cross-process and -application.
 */
public class ServerRegistry {
    private static Logger logger = LoggerCreator.createLogger(ServerRegistry.class);
    /// Singleton instance
    private static ServerRegistry inst = new ServerRegistry("MLVDSRegistry");
    /// This is the version if VDS did not set it explicitly: last legal version without a versioning system
    private static final int LAST_UNVERSIONED_VDS_PROTOCOL_VERSION = 4;
    /// Version of this VDS protocol
    public static final int VDS_PROTOCOL_VERSION = 7;
    /// Mutex controlling access to registry file
    private SharedMutex sharedMutex;
    /// Registry file
    private SharedMemory sharedMemory;
    /// Sending identity
    private String id = "";

    public ServerRegistry(String id) {
        this.sharedMutex = new SharedMutex(id + ".mutex");
        // The backing store is a file of 1024 bytes, shared by name with other processes and
        // applications.
        this.sharedMemory = SharedMemoryFactory.make(id + ".memory", 1024, SharedMemoryType.FILE);

        // The first process to run creates the store, and later ones open the existing one;
        // failures are only logged, so the object is still built.
        if(!this.sharedMemory.exists()) {
            if(!this.sharedMemory.create()) {
                logger.error("cannot remember Magic Leap Remote Servers");
            }
        } else {
            if(!this.sharedMemory.open()) {
                logger.error("cannot access Magic Leap Remote Server registry");
            }
        }
        if(!this.sharedMutex.exists()) {
            if(!this.sharedMutex.create()) {
                logger.error("cannot create Magic Leap Remote Server mutex");
            }
        } else
        if (!this.sharedMutex.open()) {
            logger.error("cannot open Magic Leap Remote Server mutex");
        }
    }
    
    public static ServerRegistry instance() {
        return inst;
    }
    
    public void recover() {
      // The local handle is closed before the native mutex is deleted, so that the recreated mutex
      // does not inherit a stale lock state.
      this.sharedMutex.close();
      if(this.sharedMutex.deleteNative()) {
        logger.info("deleted server registry mutex");
      }
      if(!this.sharedMutex.create()) {
        logger.error("cannot recreate server registry mutex");
      }
    }

    /**
     * Retrieve all known VDS instances from the registry. @p waitFor indicates how long the call may take.
     * Returns @p true if no errors were encountered while reading the servers from
     * the shared memory object.
     */
    public boolean getServers(List<ServerDescriptor> descs, Timeout waitFor) {
        if(waitFor != null) {
            waitFor.setTimedOut(false);
        }

        descs.clear();

        // A fresh Timeout is used so that readRegistry's timed-out flag can be checked here and
        // copied back to the caller's object; a null waitFor means waiting without limit.
        final Timeout myTimeOut = (waitFor != null) ? Timeout.milliseconds(waitFor.getMs()) : Timeout.forever();
        String text = this.readRegistry(myTimeOut);
        if(myTimeOut.isTimedOut()) {
            if(waitFor != null) {
                waitFor.setTimedOut(true);
            }
            // On timeout descs stays empty, because it was cleared before reading.
            return false;
        }
        if(text == null) {
            return false;
        }

        // Parsing still fills descs with every valid line even when it returns false for malformed
        // ones.
        return this.deserializeRegistry(text, descs);
    }

    /**
     * Finds the server and its descriptor in the registry that matches @p addr and @p protocolVersion.
     */
    public ServerDescriptor findServer(MessageAddress addr, int protocolVersion, Timeout waitFor) {
        // check for invalid addresses
        if(!this.validateAddress(addr)) {
            return null;
        }

        // a bad line only drops that line: the servers of the others were read
        List<ServerDescriptor> descs = new ArrayList<>();
        this.getServers(descs, waitFor);

        return descs.stream()
                .filter(desc -> addr.equals(desc.getAddress()))
                .filter(desc -> protocolVersion <= desc.getProtocolVersion())
                .findFirst().orElse(null);
    }

    /**
     * Checks if a given address is legal for use in the registry. Returns true if the address is OK,
     * false otherwise. Will log errors if the address cannot be used.
     * Checks for both empty and logical addresses, because those cannot be used in a persistent registry.
     */
    public boolean validateAddress(MessageAddress addr) {
        if(addr.empty()) {
            logger.error("cannot use empty MessageAddress");
            return false;
        } else if(!addr.getIdentity().isEmpty()) {
            logger.error("cannot use logical MessageAddresses, must use AMessagePipeProvider.Resolve first on " + addr);
            return false;
        }
        return true;
    }

    /// Read the entire registry file. Returns an empty string when there is none, null when it cannot be locked.
    protected String readRegistry(Timeout waitFor) {
        String text = "";

        if(waitFor != null) {
            waitFor.setTimedOut(false);
        }

        if(!sharedMemory.exists()) {
            return text;
        }

        // read file
        try {
            // waitFor is dereferenced here without a null check, so callers must pass a Timeout;
            // getServers always substitutes Timeout.forever() when it was given null.
            if (!this.sharedMutex.lock(waitFor.getMs())) {
                return null;
            }
        } catch(TimeoutException err) {
            waitFor.setTimedOut(true);
            return text;
        }

        // The mutex is held from here until the unlock below, so every exit between lock and
        // unlock must still reach the unlock.
        ByteBuffer bb = this.sharedMemory.attach(SharedMemory.Access.Read);
        if(bb != null) {
            int idx = 0;
            /// find NUL
            for(idx = 0; idx < bb.capacity() && bb.get(idx) != 0; idx++)
                ;
            byte[] arr = new byte[idx];
            bb.get(arr, 0, idx);
            // Decoding uses the platform default charset, so writers of the registry must encode
            // with the same charset.
            text = new String(arr);
            this.sharedMemory.detach();
        }
        try {
            this.sharedMutex.unlock(waitFor.getMs());
        } catch(TimeoutException err) {
            logger.error("failed to unlock VDS registry mutex!", err);
            // A failed unlock may leave the cross-process mutex held; recover deletes and
            // recreates it so that later readers are not blocked.
            this.recover();
        }
        return text;
    }

    /**
     * Parse a serialized registry @p text into ServerDescriptor objects added to @p descs.
     * Returns @p false in case of parsing errors.
     */
    protected boolean deserializeRegistry(String text, List<ServerDescriptor> descs) {
        // parse file
        BufferedReader reader = new BufferedReader(new StringReader(text));

        String line;
        boolean success = true;
        for(;;) {
            try {
                line = reader.readLine();
            } catch (IOException e) {
                break;
            }
            if(line == null) {
                break;
            }

            if(line.isEmpty()) {
                continue;
            }

            // Each line holds tab-separated fields: address, PID, heartbeat address, memory
            // address, and an optional protocol version.
            String[] fields = line.split("\t");

            // A bad line is skipped without stopping the parse; success only records that at least
            // one line was rejected.
            if(fields.length < 4) {
                logger.error("unexpected syntax in line (expected four or more entries separated by tabs), ignoring: '" + line + "'");
                success = false;
                continue;
            }

            MessageAddress addr = MessageAddress.fromString(fields[0]);
            if(addr.empty()) {
                logger.error("unparseable address in line, ignoring: '" + line + "'");
                success = false;
                continue;
            }

            int pid;
            try {
                pid = Integer.valueOf(fields[1]);
            } catch(NumberFormatException err) {
                logger.error("unparseable PID in line, ignoring: '" + line + "'", err);
                success = false;
                continue;
            }

            MessageAddress heartbeatAddr = MessageAddress.fromString(fields[2]);
            if(heartbeatAddr.empty()) {
                logger.error("unparseable address in line, ignoring: '" + line + "'");
                success = false;
                continue;
            }

            MessageAddress memoryAddr = MessageAddress.fromString(fields[3]);
            if(memoryAddr.empty()) {
                logger.error("unparseable address in line, ignoring: '" + line + "'");
                success = false;
                continue;
            }

            int protocolVersion;
            if((fields.length > 4)) {
                try {
                    protocolVersion = Integer.valueOf(fields[4]);
                } catch(NumberFormatException err) {
                    logger.error("unparseable protocol version in line, ignoring: '" + line + "'", err);
                    success = false;
                    continue;
                }
            } else {
                // Lines without a fifth field come from servers written before versioning and are
                // treated as version 4.
                protocolVersion = LAST_UNVERSIONED_VDS_PROTOCOL_VERSION;
            }

            ServerDescriptor desc = new ServerDescriptor(addr, protocolVersion, pid, heartbeatAddr, memoryAddr);
            descs.add(desc);
        }
        return success;
    }
    
    public void setSenderIdentity(String id) {
      this.id = id;
    }
    
    public String getSenderIdentity() {
      return this.id;
    }

};
