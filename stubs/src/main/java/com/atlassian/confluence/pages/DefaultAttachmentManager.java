package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent;
import com.atlassian.confluence.standin.ContentStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in of the host: the attachment manager over the {@link ContentStore}; keeps the data
 * bytes of every version. Saving a new attachment fires AttachmentCreateEvent, saving a new
 * version fires AttachmentUpdateEvent.
 */
public class DefaultAttachmentManager implements AttachmentManager {

    private final ContentStore store;

    public DefaultAttachmentManager(ContentStore store) {
        this.store = store;
    }

    @Override
    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        List<Attachment> latest = new ArrayList<>();
        if (content != null) {
            for (Attachment attachment : content.getAttachments()) {
                if (attachment.isLatestVersion() && !attachment.isDeleted()) {
                    latest.add(attachment);
                }
            }
        }
        return latest;
    }

    @Override
    public InputStream getAttachmentData(Attachment attachment) {
        byte[] data = attachment != null ? store.getAttachmentData(attachment) : null;
        return data != null ? new ByteArrayInputStream(data) : null;
    }

    @Override
    public void removeAttachments(List<? extends Attachment> attachments) {
        for (Attachment attachment : new ArrayList<>(attachments)) {
            store.removeContent(attachment);
        }
    }

    /**
     * With no previous version, a new attachment is stored (its size taken from the data when not
     * set) and AttachmentCreateEvent fires; an attachment already stored just gets its data and
     * row rewritten. With a previous version, the attachment becomes the latest version (the
     * previous one is kept as a historical version, the version number goes up) and
     * AttachmentUpdateEvent fires.
     */
    @Override
    public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) {
        byte[] bytes = read(data);
        if (previousVersion == null) {
            if (store.isStored(attachment)) {
                if (bytes != null) {
                    store.setAttachmentData(attachment, bytes);
                }
                store.contentChanged(attachment);
                return;
            }
            if (bytes != null && attachment.getFileSize() <= 0) {
                attachment.setFileSize(bytes.length);
            }
            store.addContent(attachment);
            store.setAttachmentData(attachment, bytes);
            store.publish(new AttachmentCreateEvent(this, attachment, false));
            return;
        }

        if (store.isStored(attachment)) {
            // previousVersion is a copy of the attachment's former state
            byte[] oldBytes = store.getAttachmentData(attachment);
            if (attachment.getVersion() <= previousVersion.getVersion()) {
                attachment.setVersion(previousVersion.getVersion() + 1);
            }
            if (previousVersion.getContent() == null) {
                previousVersion.setContent(attachment.getContent());
            }
            store.addHistoricalVersion(attachment, previousVersion);
            store.setAttachmentData(previousVersion, oldBytes);
        } else {
            // the attachment object replaces the stored previous version
            if (attachment.getContent() == null) {
                attachment.setContent(previousVersion.getContent());
            }
            if (attachment.getVersion() <= previousVersion.getVersion()) {
                attachment.setVersion(previousVersion.getVersion() + 1);
            }
            if (attachment.getCreator() == null) {
                attachment.setCreator(previousVersion.getCreator());
            }
            if (attachment.getCreationDate() == null) {
                attachment.setCreationDate(previousVersion.getCreationDate());
            }
            if (previousVersion.getContent() != null) {
                previousVersion.getContent().removeAttachment(previousVersion);
            }
            if (attachment.getLastModificationDate() == null) {
                attachment.setLastModificationDate(new Date());
            }
            if (attachment.getLastModifier() == null) {
                attachment.setLastModifier(ContentStore.currentUser());
            }
            store.addContent(attachment);
            if (store.isStored(previousVersion)) {
                store.makeHistorical(previousVersion, attachment);
            }
        }
        if (bytes != null) {
            if (attachment.getFileSize() <= 0) {
                attachment.setFileSize(bytes.length);
            }
            store.setAttachmentData(attachment, bytes);
        }
        store.contentChanged(attachment);
        store.publish(new AttachmentUpdateEvent(this, attachment, previousVersion, false));
    }

    private static byte[] read(InputStream data) {
        if (data == null) {
            return null;
        }
        try (InputStream in = data) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read attachment data", e);
        }
    }
}
