/*
 * Keeps the given space; toString shows its key, or null.
 */
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.spaces.Space;

/**
 * Stand-in of the host: base of the events about a space.
 */
public class SpaceEvent extends ConfluenceEvent {

    private final Space space;

    public SpaceEvent(Object source, Space space) {
        super(source);
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (space != null ? space.getKey() : null) + "]";
    }
}
