package com.atlassian.confluence.event.events;

import com.atlassian.event.Event;

/**
 * Stand-in of the host: base of the wiki's own events.
 */
public abstract class ConfluenceEvent extends Event {

    protected ConfluenceEvent(Object source) {
        super(source);
    }
}
