package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/**
 * Stand-in of the host: a file attached to some content (name, size, MIME type, comment,
 * version). The data is kept by the attachment manager. A historical version points to the
 * latest one through {@link #getOriginalVersion()}, which is null on the latest version.
 */
public class Attachment extends ContentEntityObject {

    private String fileName;
    private long fileSize;
    private String contentType;
    private String comment;
    private ContentEntityObject content;

    public Attachment() {
    }

    @Override
    public String getType() {
        return "ATTACHMENT";
    }

    @Override
    protected ContentEntityObject newInstance() {
        return new Attachment();
    }

    @Override
    protected void copyVersionFieldsTo(ContentEntityObject copy) {
        super.copyVersionFieldsTo(copy);
        Attachment attachment = (Attachment) copy;
        attachment.fileName = fileName;
        attachment.fileSize = fileSize;
        attachment.contentType = contentType;
        attachment.comment = comment;
        attachment.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getTitle() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAttachmentVersion(Integer version) {
        setVersion(version != null ? version : 1);
    }

    /** The content the file is attached to. */
    public ContentEntityObject getContent() {
        return content;
    }

    public void setContent(ContentEntityObject content) {
        this.content = content;
    }

    /** For a historical version: the latest version; null for the latest version itself. */
    @Override
    public Attachment getOriginalVersion() {
        return (Attachment) super.getOriginalVersion();
    }

    @Override
    public String getUrlPath() {
        return "/download/attachments/" + (content != null ? content.getId() : 0) + "/" + fileName;
    }
}
