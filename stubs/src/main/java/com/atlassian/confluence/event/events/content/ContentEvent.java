package com.atlassian.confluence.event.events.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;

/**
 * Stand-in of the host: base of the events about content (pages, attachments).
 */
public abstract class ContentEvent extends ConfluenceEvent {

    private final boolean suppressNotifications;

    protected ContentEvent(Object source, boolean suppressNotifications) {
        super(source);
        this.suppressNotifications = suppressNotifications;
    }

    /** The content the event is about. */
    public abstract ContentEntityObject getContent();
}
