package com.soldarex.vdf.core;

import com.google.protobuf.MessageLite;
import com.soldarex.vdf.core.comms.MessageUtils;

/**
 * Links a handler for a particular event type together with a means of deserializing this event.
 * @param <MessageBuilderType> protobuf message type.
 */
public class VDServerEventHandlerRegistration<MessageBuilderType extends MessageLite> {
    public final String eventType;
    public final Class<MessageBuilderType> eventClass;
    public final EventHandler<MessageBuilderType> handler;

    /**
     * The type name is derived once from the class and serves as the lookup key. Add, remove and
     * dispatch all match on this string, so two classes mapping to one name share a handler list.
     */
    public VDServerEventHandlerRegistration(Class<MessageBuilderType> eventType, EventHandler<MessageBuilderType> handler) {
        this.eventClass = eventType;
        this.eventType = MessageUtils.classNameToProtobufTypeName(eventType);
        this.handler = handler;
    }


    /**
     * Called for each received event of the registered type.
     */
    @FunctionalInterface
    public interface EventHandler<MessageBuilderType> {
        /**
         * Thrown exceptions propagate to whoever dispatches the event.
         */
        void run(MessageBuilderType msg) throws MLException;
    }
}
