package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

/**
 * Stand-in of the host: fired when a new version of an attachment is saved; carries the previous
 * version too.
 */
public class AttachmentUpdateEvent extends AttachmentEvent {

    private final Attachment previousVersion;

    public AttachmentUpdateEvent(Object source, Attachment attachment, Attachment previousVersion,
                                 boolean suppressNotifications) {
        super(source, attachment, suppressNotifications);
        this.previousVersion = previousVersion;
    }
}
