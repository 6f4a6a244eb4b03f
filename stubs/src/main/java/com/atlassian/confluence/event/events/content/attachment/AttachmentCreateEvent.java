package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

/**
 * Stand-in of the host: fired when a new attachment is saved.
 */
public class AttachmentCreateEvent extends AttachmentEvent {

    public AttachmentCreateEvent(Object source, Attachment attachment, boolean suppressNotifications) {
        super(source, attachment, suppressNotifications);
    }
}
