package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

/**
 * Stand-in of the host: base of every stored entity (id, creation and last-modification dates,
 * creator and last modifier). Two entities are equal when they are of the same class and have the
 * same id; an entity not yet saved (id 0) is only equal to itself.
 */
public class ConfluenceEntityObject {

    private long id;
    private Date creationDate;
    private Date lastModificationDate;
    private ConfluenceUser creator;
    private ConfluenceUser lastModifier;
    private transient boolean lastModificationDateTouched;
    private transient boolean lastModifierTouched;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
        this.lastModificationDateTouched = true;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    /** The creator's user name, or null. */
    public String getCreatorName() {
        return creator != null ? creator.getName() : null;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        this.lastModifier = lastModifier;
        this.lastModifierTouched = true;
    }

    /** The last modifier's user name, or null. */
    public String getLastModifierName() {
        return lastModifier != null ? lastModifier.getName() : null;
    }

    /**
     * Stand-in plumbing: whether the last-modification date was set since
     * {@link #resetLastModificationTouched()}; the page manager uses it to keep the date a
     * Modification sets instead of stamping the current time.
     */
    public boolean isLastModificationDateTouched() {
        return lastModificationDateTouched;
    }

    /** Stand-in plumbing: whether the last modifier was set since {@link #resetLastModificationTouched()}. */
    public boolean isLastModifierTouched() {
        return lastModifierTouched;
    }

    public void resetLastModificationTouched() {
        this.lastModificationDateTouched = false;
        this.lastModifierTouched = false;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        long otherId = ((ConfluenceEntityObject) other).id;
        return id != 0 && id == otherId;
    }

    @Override
    public int hashCode() {
        return id != 0 ? 31 * getClass().getName().hashCode() + Long.hashCode(id) : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id;
    }
}
