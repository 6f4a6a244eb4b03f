package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Attachment;

/**
 * Stand-in of the host: base of the events about an attachment; {@link #getContent()} is the
 * content the attachment belongs to.
 */
public abstract class AttachmentEvent extends ContentEvent {

    private final Attachment attachment;

    protected AttachmentEvent(Object source, Attachment attachment, boolean suppressNotifications) {
        super(source, suppressNotifications);
        this.attachment = attachment;
    }

    /** The content (page) the attachment is attached to. */
    @Override
    public ContentEntityObject getContent() {
        return attachment != null ? attachment.getContent() : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + attachment + " on " + getContent() + "]";
    }
}
