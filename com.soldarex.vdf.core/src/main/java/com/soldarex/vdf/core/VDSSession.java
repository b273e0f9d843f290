/*
 * Keeps a client-side picture of a device server session as JavaFX observable properties: the
 * known sparse devices, each device's owning application, the producer and observer channels each
 * device could map and has mapped, request-reply addresses, and the connection state flags. Adding
 * or removing a device keeps the flat device list and the per-application map in step, and any
 * change to the flat list marks the session dirty. Setting the server state to NOT_RUNNING clears
 * every cached device and channel collection. A separate part stores server and sparse-device
 * event handler registrations as arrays keyed by protobuf type name; each add or remove swaps in a
 * new array under a lock.
 */
package com.soldarex.vdf.core;

import com.google.protobuf.MessageLite;
import com.google.protobuf.ProtocolStringList;
import com.soldarex.vdf.core.comms.MessageAddress;
import com.soldarex.vdf.core.model.ASparseDevice;
import com.soldarex.vdf.core.model.SparseDeviceDescriptor;
import com.soldarex.vdf.core.model.SparseDeviceType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ListProperty;
import javafx.beans.property.MapProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;

import ml.vds.VDSRequests;

import org.eclipse.fx.core.Subscription;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

/**
 * Only addSparseDevice, purgeCachedStateData, setSparseDevices and setSparseDevicesPerApp lock
 * this instance; the other mutators take no lock, and the handler maps use their own monitors.
 */
public class VDSSession {
    // models upstream data (i.e. current and potential device state)

    /**
     * Active applications, mapped from application label to application name.
     */
    private MapProperty<String, String> activeDeviceApplications
        = new SimpleMapProperty<>(FXCollections.observableHashMap());

    /**
     * This property maps application ids (labels) to a list of controlled sparse devices.
     */
    private MapProperty<String, List<ASparseDevice>> sparseDevicesPerApp
        = new SimpleMapProperty<>(FXCollections.observableHashMap());

    /**
     * The current list of sparse device descriptors; may be impacted by sparse device changes.
     */
    private ListProperty<ASparseDevice> sparseDevices
        = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Channels that could be mapped by each of the devices (regardless of whether the mapping actually
     * exists or not)
     */
    private MapProperty<String, Set<String>> potentialProducerChannels
        = new SimpleMapProperty<>(FXCollections.observableHashMap());
    /**
     * The observer counterpart of potentialProducerChannels, keyed by device name; addSparseDevice
     * fills it and addSparseDeviceChannel and removeSparseDeviceChannel edit its sets in place.
     */
    private MapProperty<String, Set<String>> potentialObserverChannels
        = new SimpleMapProperty<>(FXCollections.observableHashMap());

    /**
     * Mechanism to tag known sparse devices with request-reply address
     */
    private MapProperty<String, MessageAddress> sparseDeviceRequestReplyAddresses
        = new SimpleMapProperty<>(FXCollections.observableHashMap());

    // downstream data
    /**
     * The current list of channels established for each device.
     */
    private MapProperty<String, Set<String>> mappedProducerChannels
        = new SimpleMapProperty<>(FXCollections.observableHashMap());
    /**
     * The observer counterpart of mappedProducerChannels; no add or remove helper in this class
     * updates it, so it changes only through its getter, its setter or the purge.
     */
    private MapProperty<String, Set<String>> mappedObserverChannels
        = new SimpleMapProperty<>(FXCollections.observableHashMap());

    // dirty flag is set whenever the list of sparse devices changes
    private SimpleBooleanProperty sessionDirty
        = new SimpleBooleanProperty();
    // used to track invalidation of our session data
    private InvalidationListener sessionDataChangeListener;

    // session state data
    /**
     * Reflects whether the connection is currently active.
     */
    private SimpleObjectProperty<VDSState> vdServerState
        = new SimpleObjectProperty<>(VDSState.NOT_RUNNING);
    /**
     * Together with shuttingDown, this keeps isSessionActive false during transitions; both flags
     * are reset when the state becomes NOT_RUNNING.
     */
    private SimpleBooleanProperty startingUp
        = new SimpleBooleanProperty(false);
    private SimpleBooleanProperty shuttingDown
        = new SimpleBooleanProperty();

    // session state data that imlies some automatic action.
    /**
     * Tracks changes to channel mapping in the graphics contract.
     */
    private SimpleBooleanProperty graphicsMappingChanged
        = new SimpleBooleanProperty();

    /**
     * Tracks which parameters should get logged.
     */
    private ListProperty<String> logParametersProperty
        = new SimpleListProperty<>(FXCollections.observableList(new ArrayList<>()));

    /**
     * Wires the dirty-flag listener, so the flag tracks device list changes from construction on.
     */
    public VDSSession() {
        sessionDataChangeListener = new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                // Any change to the device list, including a purge that empties a non-empty list,
                // sets the flag; only setVdServerRunning with changeByUser or a direct setter call
                // clears it.
                VDSSession.this.setSessionDirty(true);
            }
        };
        // The listener sits on the property, not on the list, so it keeps firing after
        // setSparseDevices swaps in a new list.
        sparseDevices.addListener(sessionDataChangeListener);

        // no-op listeners on the channel maps
        dummyListener = new MapChangeListener<String, Set<String>>() {
            @Override
            public void onChanged(Change<? extends String, ? extends Set<String>> change) { }
        };
        mappedProducerChannels.addListener(dummyListener);
        mappedObserverChannels.addListener(dummyListener);

        sparseDeviceRequestReplyAddresses.addListener(new MapChangeListener<String, MessageAddress>() {
            @Override
            public void onChanged(MapChangeListener.Change<? extends String, ? extends MessageAddress> change) {
            }
        });
    }

    // state data for tracking connection to server
    public final SimpleObjectProperty<VDSState> vdServerStateProperty() {
        return vdServerState;
    }

    /**
     * INCOMPATIBLE counts as not running here, just like NOT_RUNNING.
     */
    public final boolean isVdServerRunning() {
        if (vdServerStateProperty().get() == VDSState.RUNNING)
            return true;

        return false;
    }

    /**
     * Only NOT_RUNNING triggers the reset; RUNNING and INCOMPATIBLE just store the state.
     */
    public final void setVdServerRunning(VDSState val, boolean changeByUser) {
        // The state is set first, so listeners on it run while the flags and cached data still
        // hold their old values.
        vdServerStateProperty().set(val);
        if (val == VDSState.NOT_RUNNING) {
            setShuttingDown(false);
            setStartingUp(false);
            // Purging before the user check matters: clearing a non-empty device list sets the
            // dirty flag, and only a user-initiated stop then clears it again. For example, a
            // server crash with three devices listed leaves the session dirty.
            purgeCachedStateData();

            // user shutdown = clean
            if (changeByUser)
                setSessionDirty(false);
        }
    }

    /**
     * Whether the server is running and neither starting up nor shutting down.
     */
    public final boolean isSessionActive() {
        // Example: state RUNNING with startingUp still true gives false; all three conditions must
        // hold.
        if (isVdServerRunning() && !shuttingDown.get() && !startingUp.get()) {
            return true;
        }

        return false;
    }

    /**
     * Set while the server is starting up.
     */
    public final void setStartingUp(boolean val) {
        startingUp.set(val);
    }
    public final boolean isStartingUp() {
        return startingUp.get();
    }

    public final void setShuttingDown(boolean val) {
        shuttingDown.set(val);
    }
    public final boolean isShuttingDown() {
        return shuttingDown.get();
    }

    /**
     * Adds an active application.
     */
    public void addActiveApplication(String aid, String appName) {
        // The label is the key, so adding a known label again replaces its application name.
        activeDeviceApplications.put(aid, appName);
    }

    /**
     * Removes an active application.
     */
    public void removeActiveApplication(String aid) {
        activeDeviceApplications.remove(aid);
    }

    /**
     * Finds a device by name. Throws an assertion exception if duplicates exist.
     */
    ASparseDevice findSparseDeviceByName(String deviceName) {
        // Scans the flat list linearly and compares descriptor names exactly. It returns null when
        // nothing matches. If names repeat, it returns the last match when assertions are off and
        // throws an AssertionError at the second match when they are on.
        ASparseDevice sdev = null;
        for (ASparseDevice s : sparseDevices) {
            if (s.getDescriptor().getName().equals(deviceName)) {
                assert(sdev == null);
                sdev = s;
            }
        }
        return sdev;
    }

    /**
     * Works as an upsert keyed by device name. It records the potential channels, replaces or adds
     * the device in its application's list, and then replaces or adds it in the flat list, which
     * marks the session dirty.
     */
    public synchronized void addSparseDevice(VDSRequests.DeviceInfo sdInfo) throws MLException {
        SparseDeviceType stype;
        try {
            // valueOf needs an exact, case-sensitive enum constant name; any other text is logged
            // and the device falls back to Generic instead of failing.
            stype = SparseDeviceType.valueOf(sdInfo.getType());
        } catch (IllegalArgumentException iae) {
            logger.error(MessageFormat.format("Unknown sparse device type \"{0}\" for device \"{1}\"",
                    sdInfo.getType(), sdInfo.getName()));
            stype = SparseDeviceType.Generic;
        }

        // remember channels for each sparse device
        ProtocolStringList pchannels = sdInfo.getProducerChannelsList();
        // The protobuf list is copied into a session-owned HashSet, which collapses duplicates and
        // can later be changed in place by addSparseDeviceChannel. Re-adding a device replaces the
        // whole set and drops channels added in between.
        Set<String> channels = new HashSet<>(pchannels);
        potentialProducerChannels.put(sdInfo.getName(), channels);
        pchannels = sdInfo.getObserverChannelsList();
        channels = new HashSet<>(pchannels);
        potentialObserverChannels.put(sdInfo.getName(), channels);

        // track host application
        ASparseDevice sdev = new ASparseDevice(sdInfo.getId(), sdInfo.getApplicationLabel(),
                new SparseDeviceDescriptor(sdInfo.getName(), sdInfo.getLabel(), stype));
        // a device of that name already listed is replaced
        ASparseDevice listed = findSparseDeviceByName(sdInfo.getName());
        // devices are tracked per owning application (appLabel)
        List<ASparseDevice> sdevices = sparseDevicesPerApp.get(sdev.getHostApplication());
        if (sdevices == null)
            sdevices = new ArrayList<>();
        else // put a new list so the map sees a change
            sdevices = new ArrayList<>(sdevices);

        // ArrayList.remove does nothing when listed is null or is not in this application's list.
        sdevices.remove(listed);
        sdevices.add(sdev);
        sparseDevicesPerApp.put(sdev.getHostApplication(), sdevices);

        // this one changes the flattened state representation and should trigger notifications
        int index = sparseDevices.indexOf(listed);
        // Replacing at the same index keeps the device's position in the list; either branch fires
        // a list change and so sets the dirty flag.
        if (index >= 0)
            sparseDevices.set(index, sdev);
        else
            sparseDevices.add(sdev);

    }

    /**
     * An unknown name trips the assertion only when assertions are enabled; otherwise the call
     * returns quietly with nothing changed.
     */
    public void removeSparseDevice(String sdevName) {
        ASparseDevice sdev = findSparseDeviceByName(sdevName);
        if (sdev == null) {
            assert(false);
            return ;
        }

        // Removing from the flat list first fires the list change that marks the session dirty.
        sparseDevices.remove(sdev);

        // clean up the stale reply-request address
        sparseDeviceRequestReplyAddresses.remove(sdevName);

        // The per-application list is edited in place here, so the map reports no change until the
        // list empties and markApplicationDead removes the whole entry.
        List<ASparseDevice> sdevices = sparseDevicesPerApp.get(sdev.getHostApplication());
        if (sdevices != null) {
            sdevices.remove(sdev);
            if (sdevices.isEmpty()) {
                markApplicationDead(sdev.getHostApplication());
            }
        }
    }

    /**
     * Application labels are the keys of both sparseDevicesPerApp and activeDeviceApplications, so
     * one label removes both entries; devices in the flat list are left alone.
     */
    public void markApplicationDead(String appLabel) {
        sparseDevicesPerApp.remove(appLabel);
        removeActiveApplication(appLabel);
    }

    /**
     * Copy-then-put, as in addSparseDevice, so the observable map sees a new value and notifies;
     * the set ignores a channel that is already present.
     */
    public void addMappedProducerChannel(String devName, String channelType) {
        Set<String> channels = mappedProducerChannels.get(devName);
        if (channels == null)
            channels = new HashSet<>();
        else
            channels =  new HashSet<>(channels);

        channels.add(channelType);
        mappedProducerChannels.put(devName, channels);

        // Runs after the put, so listeners on the graphics flag already see the updated channel
        // map.
        handleSpecialChannelChange(channelType, true);
    }

    /**
     * Pulses the graphics flag on an exact match of the channel name: true then straight back to
     * false. Listeners therefore see two changes for each add or remove, and the flag rests at
     * false, ready for the next pulse.
     */
    private void handleSpecialChannelChange(String channelType, boolean mappingOn) {
        if (channelType.equals("Graphics Contract")) {
            setGraphicsMappingChanged(true);
            setGraphicsMappingChanged(false);
        }
    }

    /**
     * Unlike the add path, this edits the stored set in place, so the map notifies only when the
     * last channel goes and the key is removed. An unknown device trips the assertion and sends no
     * graphics pulse.
     */
    public void removeMappedProducerChannel(String devName, String channelType) {
        Set<String> channels = mappedProducerChannels.get(devName);
        if (channels != null) {
            channels.remove(channelType);
            // Dropping the key when the set empties keeps the map free of empty sets; a later add
            // then starts from a fresh set.
            if (channels.size() == 0)
                mappedProducerChannels.remove(devName);

            handleSpecialChannelChange(channelType, false);
        } else  {
            assert(false);
        }
    }

    /**
     * The device must already be known from addSparseDevice; otherwise the assertion trips when
     * enabled and the call returns quietly.
     */
    public void addSparseDeviceChannel(String sdevName, String channelName, boolean isProducer) throws MLException {
        Set<String> channels;
        if (isProducer)
            channels = potentialProducerChannels.get(sdevName);
        else
            channels = potentialObserverChannels.get(sdevName);

        // channels are expected to be known for the device
        if (channels == null) {
            assert(false);
            return ;
        }

        // This changes the set held in the map, so the map property sends no change notification.
        channels.add(channelName);
    }

    /**
     * Unlike addSparseDeviceChannel, an unknown device or channel is ignored here without an
     * assertion.
     */
    public void removeSparseDeviceChannel(String sdevName, String channelName, boolean isProducer) {
        Set<String> channels;
        if (isProducer)
            channels = potentialProducerChannels.get(sdevName);
        else
            channels = potentialObserverChannels.get(sdevName);

        if (channels != null)
            channels.remove(channelName);
    }

    /**
     * Clears the cached state data; called once the server is no longer running.
     */
    private synchronized void purgeCachedStateData() {
        // Each getter returns the live backing collection, so clearing it notifies that property's
        // listeners; clearing the device list also marks the session dirty.
        getActiveDeviceApplications().clear();
        getMappedObserverChannels().clear();
        getMappedProducerChannels().clear();
        getPotentialObserverChannels().clear();
        getPotentialProducerChannels().clear();
        getSparseDevices().clear();
        getSparseDevicesPerApp().clear();
        getSparseDeviceRequestReplyAddresses().clear();
    }


    public final ListProperty<ASparseDevice> sparseDevicesProperty() {
        return this.sparseDevices;
    }
    public final List<ASparseDevice> getSparseDevices() {
        return sparseDevicesProperty().get();
    }
    public final synchronized void setSparseDevices(final List<ASparseDevice> sparseDevices) {
        // FXCollections.observableArrayList copies the argument, so later changes to the caller's
        // list are not seen; the swap itself invalidates the property and sets the dirty flag.
        sparseDevicesProperty().set(FXCollections.observableArrayList(sparseDevices));
    }

    public final MapProperty<String, Set<String>> mappedProducerChannelsProperty() {
        return this.mappedProducerChannels;
    }
    public final Map<String, Set<String>> getMappedProducerChannels() {
        return mappedProducerChannelsProperty().get();
    }
    public final void setMappedProducerChannels(final Map<String, Set<String>> sDevice2ChannelsMap) {
        // FXCollections.observableMap wraps the given map without copying, so later direct writes
        // to the argument bypass change notification.
        mappedProducerChannelsProperty().set(FXCollections.observableMap(sDevice2ChannelsMap));
    }

    public final MapProperty<String, Set<String>> mappedObserverChannelsProperty() {
        return this.mappedObserverChannels;
    }
    public final Map<String, Set<String>> getMappedObserverChannels() {
        return mappedObserverChannelsProperty().get();
    }
    public final void setMappedObserverChannels(final Map<String, Set<String>> sDevice2ChannelsMap) {
        mappedObserverChannelsProperty().set(FXCollections.observableMap(sDevice2ChannelsMap));
    }

    public final MapProperty<String, Set<String>> potentialProducerChannelsProperty() {
        return this.potentialProducerChannels;
    }
    public final Map<String, Set<String>> getPotentialProducerChannels() {
        return potentialProducerChannelsProperty().get();
    }
    public final void setPotentialProducerChannels(final Map<String, Set<String>> potentialProducerChannels) {
        potentialProducerChannelsProperty().set(FXCollections.observableMap(potentialProducerChannels));
    }

    public final MapProperty<String, Set<String>> potentialObserverChannelsProperty() {
        return this.potentialObserverChannels;
    }
    public final Map<String, Set<String>> getPotentialObserverChannels() {
        return potentialObserverChannelsProperty().get();
    }
    public final void setPotentialObserverChannels(final Map<String, Set<String>> potentialObserverChannels) {
        potentialObserverChannelsProperty().set(FXCollections.observableMap(potentialObserverChannels));
    }

    public final MapProperty<String, List<ASparseDevice>> sparseDevicesPerAppProperty() {
        return this.sparseDevicesPerApp;
    }
    public final ObservableMap<String, List<ASparseDevice>> getSparseDevicesPerApp() {
        return sparseDevicesPerAppProperty().get();
    }
    /**
     * Stores the given observable map itself, unlike the list setter, so the caller and the
     * session share one instance.
     */
    public final synchronized void setSparseDevicesPerApp(final ObservableMap<String, List<ASparseDevice>> sparseDevicesPerApp) {
        sparseDevicesPerAppProperty().set(sparseDevicesPerApp);
    }

    public final MapProperty<String, String> activeDeviceApplicationsProperty() {
        return this.activeDeviceApplications;
    }
    public final ObservableMap<String, String> getActiveDeviceApplications() {
        return activeDeviceApplicationsProperty().get();
    }
    public final void setActiveDeviceApplications(final ObservableMap<String, String> activeDeviceApplications) {
        activeDeviceApplicationsProperty().set(activeDeviceApplications);
    }

    /**
     * Returns the live observable map typed as a plain Map, so writes through it still notify the
     * property's listeners.
     */
    public final Map<String, MessageAddress> getSparseDeviceRequestReplyAddresses() {
        return sparseDeviceRequestReplyAddresses.get();
    }
    public final MapProperty<String, MessageAddress> sparseDeviceRequestReplyAddressesProperty() {
        return sparseDeviceRequestReplyAddresses;
    }

    public final SimpleBooleanProperty sessionDirtyProperty() {
        return sessionDirty;
    }
    /**
     * Whether the session data changed since it was last marked clean.
     */
    public final boolean isSessionDirty() {
        return sessionDirtyProperty().get();
    }
    public final void setSessionDirty(boolean val) {
        sessionDirtyProperty().set(val);
    }

    public final SimpleBooleanProperty graphicsMappingChangedProperty() {
        return graphicsMappingChanged;
    }
    public final boolean isGraphicsMappingChanged() {
        return graphicsMappingChangedProperty().get();
    }
    public final void setGraphicsMappingChanged(boolean val) {
        graphicsMappingChangedProperty().set(val);
    }

    /**
     * Returns the property itself, despite the getter-style name, so callers can bind to it or
     * listen on it.
     */
    public final ListProperty<String> getLogParametersProperty() {
        return logParametersProperty;
    }

    /***************************** EVENT HANDLING ********************************
     * Handlers for server and sparse device events, keyed by protobuf type name.
     */
    private Map<String, VDServerEventHandlerRegistration<? extends MessageLite>[]> serverEventHandlers
            = new HashMap<>();
    /**
     * Keyed by the protobuf type name each registration derives from its event class; the values
     * are arrays that are replaced, never edited.
     */
    private Map<String, VDSparseDeviceEventHandlerRegistration<? extends MessageLite>[]> sparseDeviceEventHandlers
            = new HashMap<>();

    /*
    Subscribers are called as events of the registered type arrive from the server.
     */
    public <MessageType extends MessageLite> VDServerEventHandlerRegistration<MessageType> addServerEventHandler(Class<MessageType> eventClass, VDServerEventHandlerRegistration.EventHandler<MessageType> handler) {
        // Each call creates a new registration, so registering the same handler twice gives two
        // entries and it runs twice for one event.
        VDServerEventHandlerRegistration<MessageType> reg = new VDServerEventHandlerRegistration<>(eventClass, handler);

        synchronized (serverEventHandlers) {
            List<VDServerEventHandlerRegistration<MessageType>> regs;
            if (!serverEventHandlers.containsKey(reg.eventType))
                regs = new ArrayList<>();
            else {
                VDServerEventHandlerRegistration<MessageType> [] regsArray = (VDServerEventHandlerRegistration<MessageType>[]) serverEventHandlers.get(reg.eventType);
                regs = new ArrayList<>(Arrays.asList(regsArray));
            }
            regs.add(reg);
            // Copy-on-write: a fresh array replaces the old one, so an array already returned by
            // getServerEventHandlers never changes while it is being iterated.
            serverEventHandlers.put(reg.eventType, regs.toArray(new VDServerEventHandlerRegistration[regs.size()]));
        }

        return reg;
    }

    /**
     * The returned Subscription removes this exact registration. A second dispose finds nothing to
     * remove and just stores an unchanged copy of the array.
     */
    public <MessageType extends MessageLite> Subscription subscribeServerEventHandler(Class<MessageType> eventClass, VDServerEventHandlerRegistration.EventHandler<MessageType> handler) {
        VDServerEventHandlerRegistration<MessageType> reg = addServerEventHandler(eventClass, handler);
        return () -> {
            removeServerEventHandler(reg);
        };
    }

    public <MessageType extends MessageLite> void removeServerEventHandler(VDServerEventHandlerRegistration<MessageType> reg) {
        synchronized (serverEventHandlers) {
            VDServerEventHandlerRegistration<MessageType> [] regsArray = (VDServerEventHandlerRegistration<MessageType>[]) serverEventHandlers.get(reg.eventType);
            if (regsArray != null) {
                ArrayList<VDServerEventHandlerRegistration<MessageType>> regs = new ArrayList<>(Arrays.asList(regsArray));
                // The key is dropped only when the removal succeeded and left the list empty; in
                // every other case a copy is stored, which may be unchanged.
                if (regs.remove(reg) && regs.isEmpty())
                    serverEventHandlers.remove(reg.eventType);
                else
                    serverEventHandlers.put(reg.eventType, regs.toArray(new VDServerEventHandlerRegistration[regs.size()]));
            }
        }
    }

    /**
     * Returns null when no handler is registered for the type name, so callers must check for null
     * before iterating.
     */
    public <MessageType extends MessageLite> VDServerEventHandlerRegistration<? extends MessageLite>[] getServerEventHandlers(String eventType) {
        VDServerEventHandlerRegistration<? extends MessageLite> [] regs;
        synchronized (serverEventHandlers) {
            regs = serverEventHandlers.get(eventType);
        }
        return regs;
    }

    /**
     * Mirrors addServerEventHandler for sparse-device events, whose handlers also receive the
     * device name; it has its own map and lock.
     */
    public <MessageType extends MessageLite> VDSparseDeviceEventHandlerRegistration<MessageType> addSparseDeviceEventHandler(Class<MessageType> eventClass, VDSparseDeviceEventHandlerRegistration.EventHandler<MessageType> handler) {
        VDSparseDeviceEventHandlerRegistration<MessageType> reg = new VDSparseDeviceEventHandlerRegistration<>(eventClass, handler);

        synchronized (sparseDeviceEventHandlers) {
            List<VDSparseDeviceEventHandlerRegistration<MessageType>> regs;
            if (!sparseDeviceEventHandlers.containsKey(reg.eventType))
                regs = new ArrayList<>();
            else {
                VDSparseDeviceEventHandlerRegistration<MessageType> [] regsArray = (VDSparseDeviceEventHandlerRegistration<MessageType>[]) sparseDeviceEventHandlers.get(reg.eventType);
                regs = new ArrayList<>(Arrays.asList(regsArray));
            }
            regs.add(reg);
            // The same copy-on-write swap as for server handlers, so arrays returned by
            // getSparseDeviceEventHandlers stay stable.
            sparseDeviceEventHandlers.put(reg.eventType, regs.toArray(new VDSparseDeviceEventHandlerRegistration[regs.size()]));
        }

        return reg;
    }

    /**
     * Wraps the registration in a Subscription whose dispose removes just this registration;
     * disposing again changes nothing.
     */
    public <MessageType extends MessageLite> Subscription subscribeSparseDeviceEventHandler(Class<MessageType> eventClass, VDSparseDeviceEventHandlerRegistration.EventHandler<MessageType> handler) {
        VDSparseDeviceEventHandlerRegistration<MessageType> reg = addSparseDeviceEventHandler(eventClass, handler);
        return () -> {
            removeSparseDeviceEventHandler(reg);
        };
    }

    public <MessageType extends MessageLite> void removeSparseDeviceEventHandler(VDSparseDeviceEventHandlerRegistration<MessageType> reg) {
        synchronized (sparseDeviceEventHandlers) {
            VDSparseDeviceEventHandlerRegistration<MessageType> [] regsArray = (VDSparseDeviceEventHandlerRegistration<MessageType>[]) sparseDeviceEventHandlers.get(reg.eventType);
            if (regsArray != null) {
                ArrayList<VDSparseDeviceEventHandlerRegistration<MessageType>> regs = new ArrayList<>(Arrays.asList(regsArray));
                // The key goes once the last registration is removed, so the lookup returns null
                // instead of an empty array.
                if (regs.remove(reg) && regs.isEmpty())
                    sparseDeviceEventHandlers.remove(reg.eventType);
                else
                    sparseDeviceEventHandlers.put(reg.eventType, regs.toArray(new VDSparseDeviceEventHandlerRegistration[regs.size()]));
            }
        }
    }

    /**
     * Reads under the same lock as add and remove and returns the current array, or null when none
     * is registered.
     */
    public <MessageType extends MessageLite> VDSparseDeviceEventHandlerRegistration<? extends MessageLite>[] getSparseDeviceEventHandlers(String eventType) {
        VDSparseDeviceEventHandlerRegistration<? extends MessageLite> [] regs;
        synchronized (sparseDeviceEventHandlers) {
            regs = sparseDeviceEventHandlers.get(eventType);
        }
        return regs;
    }

    private MapChangeListener<String, Set<String>> dummyListener;

    /**
     * Used by addSparseDevice to report device types it does not recognize.
     */
    private static Logger logger = LoggerCreator.createLogger(VDSSession.class);

}
