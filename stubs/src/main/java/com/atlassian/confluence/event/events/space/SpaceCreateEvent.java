package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;

/**
 * Stand-in of the host: fired when a space is created.
 */
public class SpaceCreateEvent extends SpaceEvent {

    public SpaceCreateEvent(Object source, Space space) {
        super(source, space);
    }
}
