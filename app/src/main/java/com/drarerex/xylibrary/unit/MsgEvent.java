package com.drarerex.xylibrary.unit;

/**
 * EventBus payload: an event name and an optional object.
 */
public class MsgEvent {
    /**
     * Both fields are final; object may be null when the event carries no data.
     */
    private final String eventName;
    private final Object object;

    public MsgEvent(String eventName, Object object) {
        this.eventName = eventName;
        this.object = object;
    }

    public String getEventName() {
        return eventName;
    }

    public Object getObject() {
        return object;
    }
}
