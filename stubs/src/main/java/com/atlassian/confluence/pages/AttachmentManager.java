package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.InputStream;
import java.util.List;

/**
 * Stand-in of the host: stores attachments and their data.
 */
public interface AttachmentManager {

    /** The latest versions of the attachments of the content. */
    List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content);

    /** A fresh stream over the stored data, or null when there is none. */
    InputStream getAttachmentData(Attachment attachment);

    void removeAttachments(List<? extends Attachment> attachments);

    /**
     * Saves a new attachment (previousVersion null; fires AttachmentCreateEvent) or a new version
     * of one (fires AttachmentUpdateEvent), with its data.
     */
    void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data);
}
