package com.atlassian.event;

import java.util.EventObject;

/**
 * Stand-in of the host: base of the host's events (a source object and the time it was made).
 */
public class Event extends EventObject {

    private final long timestamp = System.currentTimeMillis();

    public Event(Object source) {
        super(source != null ? source : Event.class);
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + timestamp;
    }
}
