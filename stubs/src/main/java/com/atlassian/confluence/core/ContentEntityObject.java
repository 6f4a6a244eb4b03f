package com.atlassian.confluence.core;

import com.atlassian.confluence.content.ContentProperties;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.standin.ContentStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host: stored content (title, storage-format body, version, status current or
 * deleted, comments, attachments, content properties, view/edit restrictions). A historical
 * version points to the current one through {@link #getOriginalVersion()}.
 */
public abstract class ContentEntityObject extends AbstractLabelableEntityObject {

    public static final String CURRENT = "current";
    public static final String DELETED = "deleted";

    private String title;
    private String bodyAsString = "";
    private String versionComment;
    private int version = 1;
    private String contentStatus = CURRENT;
    private ContentEntityObject originalVersion;
    private final List<Comment> comments = new ArrayList<>();
    private final List<Attachment> attachments = new ArrayList<>();
    private ContentProperties properties = new ContentProperties();
    private final Map<String, ContentPermissionSet> permissionSets = new LinkedHashMap<>();
    private transient ContentStore contentStore;

    /** The kind of content as the host names it in its CONTENT table (PAGE, COMMENT, ...). */
    public abstract String getType();

    /** A new empty instance of this kind, used for historical versions. */
    protected abstract ContentEntityObject newInstance();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String body) {
        this.bodyAsString = body != null ? body : "";
    }

    /** The body with its markup (tags) removed and the basic entities decoded. */
    public String getBodyAsStringWithoutMarkup() {
        if (bodyAsString == null) {
            return "";
        }
        String text = bodyAsString.replaceAll("<!\\[CDATA\\[(.*?)\\]\\]>", "$1").replaceAll("<[^>]*>", " ");
        text = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&nbsp;", " ").replace("&amp;", "&");
        return text.replaceAll("\\s+", " ").trim();
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** "current" or "deleted" (in the trash). */
    public String getContentStatus() {
        return contentStatus;
    }

    public void setContentStatus(String contentStatus) {
        this.contentStatus = contentStatus;
    }

    public boolean isCurrent() {
        return CURRENT.equals(contentStatus);
    }

    public boolean isDeleted() {
        return DELETED.equals(contentStatus);
    }

    /** For a historical version: the current version it belongs to; null for the current version. */
    public ContentEntityObject getOriginalVersion() {
        return originalVersion;
    }

    public void setOriginalVersion(ContentEntityObject originalVersion) {
        this.originalVersion = originalVersion;
    }

    public boolean isLatestVersion() {
        return originalVersion == null;
    }

    /** The comments on this content, parents before their replies (a new list). */
    public List<Comment> getComments() {
        synchronized (comments) {
            return new ArrayList<>(comments);
        }
    }

    /** The latest versions of the attachments of this content (a new list). */
    public List<Attachment> getAttachments() {
        synchronized (attachments) {
            return new ArrayList<>(attachments);
        }
    }

    public ContentProperties getProperties() {
        return properties;
    }

    public void setProperties(ContentProperties properties) {
        this.properties = properties != null ? properties : new ContentProperties();
    }

    /** The restrictions of one type (ContentPermission.VIEW_PERMISSION or EDIT_PERMISSION), or null if none. */
    public ContentPermissionSet getContentPermissionSet(String type) {
        synchronized (permissionSets) {
            ContentPermissionSet set = permissionSets.get(type);
            return set != null && !set.isEmpty() ? set : null;
        }
    }

    /** Stand-in plumbing: adds a restriction to the set of its type (the content permission manager calls this). */
    public void addContentPermission(ContentPermission permission) {
        synchronized (permissionSets) {
            ContentPermissionSet set = permissionSets.get(permission.getType());
            if (set == null) {
                set = new ContentPermissionSet(permission.getType(), this);
                permissionSets.put(permission.getType(), set);
            }
            set.addContentPermission(permission);
        }
    }

    /** The path of this content in the host's web interface. */
    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + getId();
    }

    /** Moves this content to the trash (status "deleted"); the host store is told. */
    public void trash() {
        if (isDeleted()) {
            return;
        }
        contentStatus = DELETED;
        if (contentStore != null) {
            contentStore.contentTrashed(this);
        }
    }

    /**
     * A detached copy of this version's own fields (title, body, version, comment, dates, users,
     * properties), to be kept as a historical version.
     */
    public ContentEntityObject createHistoricalVersion() {
        ContentEntityObject copy = newInstance();
        copyVersionFieldsTo(copy);
        return copy;
    }

    protected void copyVersionFieldsTo(ContentEntityObject copy) {
        copy.setTitle(title);
        copy.setBodyAsString(bodyAsString);
        copy.setVersionComment(versionComment);
        copy.setVersion(version);
        copy.setContentStatus(contentStatus);
        copy.setCreationDate(getCreationDate());
        copy.setLastModificationDate(getLastModificationDate());
        copy.setCreator(getCreator());
        copy.setLastModifier(getLastModifier());
        copy.setProperties(ContentProperties.deepClone(properties));
    }

    /** Stand-in plumbing: adds a comment (the comment manager calls this). */
    public void addComment(Comment comment) {
        synchronized (comments) {
            if (!comments.contains(comment)) {
                comments.add(comment);
            }
        }
    }

    /** Stand-in plumbing: removes a comment. */
    public void removeComment(Comment comment) {
        synchronized (comments) {
            comments.remove(comment);
        }
    }

    /** Stand-in plumbing: adds the latest version of an attachment. */
    public void addAttachment(Attachment attachment) {
        synchronized (attachments) {
            if (!attachments.contains(attachment)) {
                attachments.add(attachment);
            }
        }
    }

    /** Stand-in plumbing: removes an attachment. */
    public void removeAttachment(Attachment attachment) {
        synchronized (attachments) {
            attachments.remove(attachment);
        }
    }

    public void setContentStore(ContentStore contentStore) {
        this.contentStore = contentStore;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId() + " \"" + getTitle() + "\" v" + version;
    }
}
