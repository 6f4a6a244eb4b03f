package com.atlassian.confluence.standin;

import com.atlassian.confluence.core.AbstractLabelableEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host: the one store of the host's content, in memory: spaces, pages (with their
 * historical versions), comments, attachments and their data, labels. Every stored entity gets its
 * id from one counter. The store keeps the host's CONTENT table of {@link HostDatabase} in step
 * (one row per content version; see {@link #CREATE_TABLE}) and publishes events through the
 * {@link EventPublisher}. The managers of the content family (page, space, label, comment,
 * attachment, content permission managers) all act on this store.
 */
public class ContentStore {

    private static final Logger log = Logger.getLogger(ContentStore.class);

    /**
     * The host's CONTENT table: one row per version of each content. CONTENTTYPE is PAGE, COMMENT,
     * ATTACHMENT or SPACEDESCRIPTION; CONTENT_STATUS is 'current' or 'deleted'; PREVVER is null
     * for the current version and the current version's id for a historical one; SPACEID is the
     * space of the content (of its container for comments and attachments); PARENTID the parent
     * page; PAGEID the content a comment or attachment is on; PARENTCOMMENTID the comment replied to.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS CONTENT ("
            + "CONTENTID BIGINT PRIMARY KEY, "
            + "CONTENTTYPE VARCHAR(255) NOT NULL, "
            + "TITLE VARCHAR(255), "
            + "VERSION INT, "
            + "CREATOR VARCHAR(255), "
            + "CREATIONDATE TIMESTAMP, "
            + "LASTMODIFIER VARCHAR(255), "
            + "LASTMODDATE TIMESTAMP, "
            + "VERSIONCOMMENT VARCHAR(4000), "
            + "PREVVER BIGINT, "
            + "CONTENT_STATUS VARCHAR(255), "
            + "SPACEID BIGINT, "
            + "PARENTID BIGINT, "
            + "PAGEID BIGINT, "
            + "PARENTCOMMENTID BIGINT)";

    private static final String MERGE_ROW = "MERGE INTO CONTENT (CONTENTID, CONTENTTYPE, TITLE, VERSION, CREATOR, "
            + "CREATIONDATE, LASTMODIFIER, LASTMODDATE, VERSIONCOMMENT, PREVVER, CONTENT_STATUS, SPACEID, PARENTID, "
            + "PAGEID, PARENTCOMMENTID) KEY (CONTENTID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private final HostDatabase database;
    private final EventPublisher eventPublisher;

    private long lastId;
    private final Map<String, Space> spacesByKey = new LinkedHashMap<>();
    private final Map<Long, ContentEntityObject> contentById = new LinkedHashMap<>();
    private final Map<Long, List<ContentEntityObject>> historicalVersions = new HashMap<>();
    private final Map<String, Label> labels = new LinkedHashMap<>();
    private final Map<Long, byte[]> attachmentData = new HashMap<>();

    public ContentStore(HostDatabase database, EventPublisher eventPublisher) {
        this.database = database;
        this.eventPublisher = eventPublisher;
        createTable();
    }

    // ---------------------------------------------------------------- ids, users, events

    /** The next id of the one counter shared by every stored entity. */
    public synchronized long nextId() {
        return ++lastId;
    }

    /** The user the current thread acts for, or null. */
    public static ConfluenceUser currentUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    /** Publishes an event; call it outside the store's lock (listeners may call back into the managers). */
    public void publish(Object event) {
        if (eventPublisher == null) {
            log.warn("No event publisher, event dropped: " + event);
            return;
        }
        log.debug("Publishing " + event);
        eventPublisher.publish(event);
    }

    // ---------------------------------------------------------------- spaces

    /**
     * Stores a new space (and its description as content). Fails when a space with the same key
     * (ignoring case) exists.
     */
    public synchronized void addSpace(Space space) {
        String lowerKey = lower(space.getKey());
        if (lowerKey == null || lowerKey.isEmpty()) {
            throw new IllegalArgumentException("A space needs a key");
        }
        if (spacesByKey.containsKey(lowerKey)) {
            throw new IllegalArgumentException("A space with key " + space.getKey() + " already exists");
        }
        Date now = new Date();
        space.setId(nextId());
        if (space.getCreationDate() == null) {
            space.setCreationDate(now);
        }
        if (space.getLastModificationDate() == null) {
            space.setLastModificationDate(space.getCreationDate());
        }
        if (space.getCreator() == null) {
            space.setCreator(currentUser());
        }
        if (space.getLastModifier() == null) {
            space.setLastModifier(space.getCreator());
        }
        spacesByKey.put(lowerKey, space);
        if (space.getDescription() == null) {
            space.setDescription(new SpaceDescription());
        }
        SpaceDescription description = space.getDescription();
        description.setSpace(space);
        if (description.getCreator() == null) {
            description.setCreator(space.getCreator());
        }
        if (description.getCreationDate() == null) {
            description.setCreationDate(space.getCreationDate());
        }
        addContent(description);
    }

    /** The space with this key (ignoring case), or null. */
    public synchronized Space getSpace(String key) {
        return key != null ? spacesByKey.get(lower(key)) : null;
    }

    /** Whether this very space object is stored. */
    public synchronized boolean isStored(Space space) {
        return space != null && space.getId() != 0 && space == spacesByKey.get(lower(space.getKey()));
    }

    /** Every space, in creation order. */
    public synchronized List<Space> getSpaces() {
        return new ArrayList<>(spacesByKey.values());
    }

    /** Writes the changes of a stored space (its description row, its home page's row). */
    public synchronized void spaceChanged(Space space) {
        List<ContentEntityObject> rows = new ArrayList<>();
        if (space.getDescription() != null) {
            if (space.getDescription().getId() == 0) {
                space.getDescription().setSpace(space);
                addContent(space.getDescription());
            } else {
                rows.add(space.getDescription());
            }
        }
        if (space.getHomePage() != null && space.getHomePage().getId() != 0) {
            rows.add(space.getHomePage());
        }
        writeRows(rows);
    }

    // ---------------------------------------------------------------- content

    /**
     * Stores new content: gives it an id, fills the dates and users it lacks (now, the current
     * user), links it to its parent page, container or commented content, and writes its row.
     */
    public synchronized void addContent(ContentEntityObject content) {
        if (content.getId() != 0 && contentById.get(content.getId()) == content) {
            contentChanged(content);
            return;
        }
        content.setId(nextId());
        Date now = new Date();
        if (content.getCreationDate() == null) {
            content.setCreationDate(content.getLastModificationDate() != null ? content.getLastModificationDate() : now);
        }
        if (content.getLastModificationDate() == null) {
            content.setLastModificationDate(content.getCreationDate());
        }
        if (content.getCreator() == null) {
            content.setCreator(currentUser());
        }
        if (content.getLastModifier() == null) {
            content.setLastModifier(content.getCreator());
        }
        content.resetLastModificationTouched();
        content.setContentStore(this);
        contentById.put(content.getId(), content);

        if (content instanceof Page) {
            Page page = (Page) content;
            Page parent = page.getParent();
            if (parent != null) {
                parent.addChild(page);
                if (page.getSpace() == null) {
                    page.setSpace(parent.getSpace());
                }
            }
        } else if (content instanceof Comment) {
            Comment comment = (Comment) content;
            if (comment.getContainer() != null) {
                comment.getContainer().addComment(comment);
            }
            if (comment.getParent() != null) {
                comment.getParent().addChild(comment);
            }
        } else if (content instanceof Attachment) {
            Attachment attachment = (Attachment) content;
            if (attachment.getContent() != null && attachment.isLatestVersion()) {
                attachment.getContent().addAttachment(attachment);
            }
        }
        writeRows(Collections.singletonList(content));
    }

    /** The stored content with this id (any version, current or trashed), or null. */
    public synchronized ContentEntityObject getContent(long id) {
        return contentById.get(id);
    }

    /** Whether this very content object is stored. */
    public synchronized boolean isStored(ContentEntityObject content) {
        return content != null && content.getId() != 0 && contentById.get(content.getId()) == content;
    }

    /** The latest versions of the stored content of a type that meet the condition, in creation order. */
    public synchronized <T extends ContentEntityObject> List<T> findLatest(Class<T> type, Predicate<? super T> condition) {
        List<T> found = new ArrayList<>();
        for (ContentEntityObject content : contentById.values()) {
            if (type.isInstance(content) && content.isLatestVersion()) {
                T typed = type.cast(content);
                if (condition.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    /** Writes the row of changed content. */
    public synchronized void contentChanged(ContentEntityObject content) {
        writeRows(Collections.singletonList(content));
    }

    /**
     * Keeps {@code historical} (a copy of the state before an update) as a historical version of
     * {@code current}: gives it an id, points it to the current version and writes its row.
     */
    public synchronized void addHistoricalVersion(ContentEntityObject current, ContentEntityObject historical) {
        historical.setId(nextId());
        historical.setOriginalVersion(current);
        historical.setContentStatus(ContentEntityObject.CURRENT);
        historical.setContentStore(this);
        contentById.put(historical.getId(), historical);
        historicalVersions.computeIfAbsent(current.getId(), id -> new ArrayList<>()).add(historical);
        writeRows(Collections.singletonList(historical));
    }

    /**
     * Turns a stored latest version into a historical version of another, newer stored content
     * (an attachment replaced by a new version object).
     */
    public synchronized void makeHistorical(ContentEntityObject formerLatest, ContentEntityObject latest) {
        formerLatest.setOriginalVersion(latest);
        historicalVersions.computeIfAbsent(latest.getId(), id -> new ArrayList<>()).add(formerLatest);
        List<ContentEntityObject> older = historicalVersions.remove(formerLatest.getId());
        List<ContentEntityObject> rows = new ArrayList<>();
        rows.add(formerLatest);
        if (older != null) {
            for (ContentEntityObject version : older) {
                version.setOriginalVersion(latest);
                historicalVersions.get(latest.getId()).add(version);
                rows.add(version);
            }
        }
        writeRows(rows);
    }

    /** The historical versions of a current version, oldest first. */
    public synchronized List<ContentEntityObject> getHistoricalVersions(ContentEntityObject current) {
        List<ContentEntityObject> versions = historicalVersions.get(current.getId());
        return versions != null ? new ArrayList<>(versions) : new ArrayList<>();
    }

    /**
     * Called by {@link ContentEntityObject#trash()}: a trashed page leaves its parent's children
     * (its own children stay with it); the row's status becomes 'deleted'.
     */
    public synchronized void contentTrashed(ContentEntityObject content) {
        if (content instanceof Page) {
            Page page = (Page) content;
            if (page.getParent() != null) {
                page.getParent().removeChild(page);
            }
        }
        writeRows(Collections.singletonList(content));
    }

    /** Removes content for good (a comment, an attachment with its versions and data): unlinks it and deletes its rows. */
    public synchronized void removeContent(ContentEntityObject content) {
        List<ContentEntityObject> removed = new ArrayList<>();
        removed.add(content);
        List<ContentEntityObject> versions = historicalVersions.remove(content.getId());
        if (versions != null) {
            removed.addAll(versions);
        }
        if (content instanceof Comment) {
            Comment comment = (Comment) content;
            if (comment.getContainer() != null) {
                comment.getContainer().removeComment(comment);
            }
            if (comment.getParent() != null) {
                comment.getParent().removeChild(comment);
            }
        } else if (content instanceof Attachment) {
            Attachment attachment = (Attachment) content;
            if (attachment.getContent() != null) {
                attachment.getContent().removeAttachment(attachment);
            }
        }
        for (ContentEntityObject c : removed) {
            contentById.remove(c.getId());
            attachmentData.remove(c.getId());
        }
        deleteRows(removed);
    }

    /**
     * Moves a page under a new parent (or to the top level when newParent is null) in the given
     * space; when the space changes, the page's descendants follow it, and a page that was the
     * home page of its old space stops being it.
     */
    public synchronized void movePage(Page page, Page newParent, Space newSpace) {
        if (newParent != null && (newParent.equals(page) || page.getDescendants().contains(newParent))) {
            throw new IllegalArgumentException("Cannot move " + page + " below itself (" + newParent + ")");
        }
        Page oldParent = page.getParent();
        if (oldParent != null) {
            oldParent.removeChild(page);
        }
        unlinkFromOtherParents(page, newParent);
        if (newParent != null) {
            newParent.addChild(page);
            newSpace = newParent.getSpace();
        } else {
            page.setParentPage(null);
        }

        List<ContentEntityObject> rows = new ArrayList<>();
        rows.add(page);
        Space oldSpace = page.getSpace();
        List<Page> descendants = page.getDescendants();
        if (newSpace != null && !newSpace.equals(oldSpace)) {
            if (oldSpace != null && page.equals(oldSpace.getHomePage())) {
                oldSpace.setHomePage(null);
            }
            List<Page> movedPages = new ArrayList<>();
            movedPages.add(page);
            movedPages.addAll(descendants);
            for (Page moved : movedPages) {
                moved.setSpace(newSpace);
                if (moved != page) {
                    rows.add(moved);
                }
                for (ContentEntityObject version : getHistoricalVersions(moved)) {
                    ((Page) version).setSpace(newSpace);
                    rows.add(version);
                }
                rows.addAll(moved.getComments());
                rows.addAll(moved.getAttachments());
            }
        }
        writeRows(rows);
    }

    /**
     * Makes the page's stored parent link right again after a caller set its parent directly:
     * it leaves every other page's children and joins its parent's.
     */
    public synchronized void relinkPage(Page page) {
        unlinkFromOtherParents(page, page.getParent());
        if (page.getParent() != null) {
            page.getParent().addChild(page);
            if (page.getSpace() == null) {
                page.setSpace(page.getParent().getSpace());
            }
        }
    }

    private void unlinkFromOtherParents(Page page, Page keep) {
        for (ContentEntityObject content : contentById.values()) {
            if (content instanceof Page && content != keep && ((Page) content).getChildren().contains(page)) {
                ((Page) content).removeChild(page);
            }
        }
    }

    // ---------------------------------------------------------------- attachment data

    public synchronized void setAttachmentData(Attachment attachment, byte[] data) {
        attachmentData.put(attachment.getId(), data != null ? data.clone() : new byte[0]);
    }

    /** The stored bytes of the attachment version, or null. */
    public synchronized byte[] getAttachmentData(Attachment attachment) {
        byte[] data = attachmentData.get(attachment.getId());
        return data != null ? data.clone() : null;
    }

    // ---------------------------------------------------------------- labels

    /**
     * The label a reference names: "my:name", "team:name", "global:name" or a bare name in the
     * default namespace; null when the reference is blank or its prefix unknown.
     */
    public static Label parseLabel(String reference, Namespace defaultNamespace) {
        if (reference == null || reference.trim().isEmpty()) {
            return null;
        }
        String text = reference.trim();
        int colon = text.indexOf(':');
        if (colon < 0) {
            return new Label(text, defaultNamespace);
        }
        Namespace namespace = Namespace.getNamespace(text.substring(0, colon));
        String name = text.substring(colon + 1).trim();
        return namespace != null && !name.isEmpty() ? new Label(name, namespace) : null;
    }

    /** The stored label equal to this one (same name and namespace), or null. */
    public synchronized Label findLabel(Label label) {
        return label != null ? labels.get(labelKey(label)) : null;
    }

    /** The stored label equal to this one, stored now (with a new id) if there was none. */
    public synchronized Label storeLabel(Label label) {
        Label stored = labels.get(labelKey(label));
        if (stored == null) {
            stored = new Label(label.getName(), label.getNamespace());
            stored.setId(nextId());
            labels.put(labelKey(stored), stored);
        }
        return stored;
    }

    /**
     * Puts the label on the entity, owned by the user. Returns false when the entity already had
     * it (for a personal label: from the same user).
     */
    public synchronized boolean addLabel(Labelable object, Label label, ConfluenceUser owner) {
        AbstractLabelableEntityObject entity = (AbstractLabelableEntityObject) object;
        Label stored = storeLabel(label);
        for (Labelling labelling : entity.getLabellings()) {
            if (labelling.getLabel().equals(stored)
                    && (!Namespace.isPersonal(stored) || sameUser(labelling.getOwningUser(), owner))) {
                return false;
            }
        }
        Labelling labelling = new Labelling(stored, entity, owner);
        labelling.setId(nextId());
        entity.addLabelling(labelling);
        return true;
    }

    /** Takes every labelling of the label off the entity; returns whether there was one. */
    public synchronized boolean removeLabel(Labelable object, Label label) {
        AbstractLabelableEntityObject entity = (AbstractLabelableEntityObject) object;
        boolean removed = false;
        for (Labelling labelling : entity.getLabellings()) {
            if (labelling.getLabel().equals(label)) {
                removed |= entity.removeLabelling(labelling);
            }
        }
        return removed;
    }

    // ---------------------------------------------------------------- CONTENT table

    private void createTable() {
        if (database == null) {
            log.warn("No host database: the CONTENT table is not kept");
            return;
        }
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(CREATE_TABLE);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot create the CONTENT table", e);
        }
    }

    private void writeRows(Collection<? extends ContentEntityObject> contents) {
        if (database == null || contents.isEmpty()) {
            return;
        }
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(MERGE_ROW)) {
            for (ContentEntityObject content : contents) {
                if (content.getId() == 0) {
                    continue;
                }
                int i = 0;
                statement.setLong(++i, content.getId());
                statement.setString(++i, content.getType());
                statement.setString(++i, truncate(content.getTitle(), 255));
                statement.setInt(++i, content.getVersion());
                statement.setString(++i, content.getCreatorName());
                setTimestamp(statement, ++i, content.getCreationDate());
                statement.setString(++i, content.getLastModifierName());
                setTimestamp(statement, ++i, content.getLastModificationDate());
                statement.setString(++i, truncate(content.getVersionComment(), 4000));
                setId(statement, ++i, content.getOriginalVersion() != null ? content.getOriginalVersion().getId() : 0);
                statement.setString(++i, content.getContentStatus());
                Space space = spaceOf(content);
                setId(statement, ++i, space != null ? space.getId() : 0);
                Page parent = content instanceof Page ? ((Page) content).getParent() : null;
                setId(statement, ++i, parent != null ? parent.getId() : 0);
                ContentEntityObject container = containerOf(content);
                setId(statement, ++i, container != null ? container.getId() : 0);
                Comment parentComment = content instanceof Comment ? ((Comment) content).getParent() : null;
                setId(statement, ++i, parentComment != null ? parentComment.getId() : 0);
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot write CONTENT rows", e);
        }
    }

    private void deleteRows(Collection<? extends ContentEntityObject> contents) {
        if (database == null || contents.isEmpty()) {
            return;
        }
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM CONTENT WHERE CONTENTID = ?")) {
            for (ContentEntityObject content : contents) {
                statement.setLong(1, content.getId());
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot delete CONTENT rows", e);
        }
    }

    /** The space of content: its own, or that of the content it is on. */
    public static Space spaceOf(ContentEntityObject content) {
        if (content instanceof SpaceContentEntityObject) {
            return ((SpaceContentEntityObject) content).getSpace();
        }
        ContentEntityObject container = containerOf(content);
        return container != null && container != content ? spaceOf(container) : null;
    }

    /** The content a comment or attachment is on; null for other content. */
    public static ContentEntityObject containerOf(ContentEntityObject content) {
        if (content instanceof Comment) {
            return ((Comment) content).getContainer();
        }
        if (content instanceof Attachment) {
            return ((Attachment) content).getContent();
        }
        return null;
    }

    /** Whether two users are the same (by name); two nulls are. */
    public static boolean sameUser(ConfluenceUser a, ConfluenceUser b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getName() != null && a.getName().equals(b.getName());
    }

    private static void setTimestamp(PreparedStatement statement, int index, Date date) throws SQLException {
        if (date != null) {
            statement.setTimestamp(index, new Timestamp(date.getTime()));
        } else {
            statement.setNull(index, Types.TIMESTAMP);
        }
    }

    private static void setId(PreparedStatement statement, int index, long id) throws SQLException {
        if (id != 0) {
            statement.setLong(index, id);
        } else {
            statement.setNull(index, Types.BIGINT);
        }
    }

    private static String truncate(String text, int max) {
        return text != null && text.length() > max ? text.substring(0, max) : text;
    }

    private static String lower(String key) {
        return key != null ? key.trim().toLowerCase(Locale.ROOT) : null;
    }

    private static String labelKey(Label label) {
        return label.getNamespace().getPrefix() + ":" + label.getName();
    }
}
