package com.soldarex.vdf.core;

import com.google.protobuf.MessageLite;
import com.soldarex.vdf.core.comms.MessageUtils;

/**
 * Links a handler for a particular event type together with a means of deserializing this event.
 * @param <MessageBuilderType> protobuf message type.
 */
public class VDSparseDeviceEventHandlerRegistration<MessageBuilderType extends MessageLite> {
    public final String eventType;
    public final Class<MessageBuilderType> eventClass;
    public final VDSparseDeviceEventHandlerRegistration.EventHandler<MessageBuilderType> handler;

    /**
     * The key is derived the same way as for server handlers, but kept in a separate table. The
     * same message type can therefore have independent server and device handlers.
     */
    public VDSparseDeviceEventHandlerRegistration(Class<MessageBuilderType> eventType, VDSparseDeviceEventHandlerRegistration.EventHandler<MessageBuilderType> handler) {
        this.eventClass = eventType;
        this.eventType = MessageUtils.classNameToProtobufTypeName(eventType);
        this.handler = handler;
    }


    /**
     * Called with the device name for each received event of the registered type.
     */
    @FunctionalInterface
    public interface EventHandler<MessageBuilderType> {
        /**
         * The device name identifies which sparse device sent the event, letting one handler serve
         * every device of that message type.
         */
        void run(String deviceName, MessageBuilderType msg) throws MLException;
    }
}
