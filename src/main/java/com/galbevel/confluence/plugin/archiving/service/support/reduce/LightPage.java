/*
 * Serializable snapshot of the Page fields that reports use, copied once in the constructor with
 * no reference to the Page kept. Identity is the id, space key and title; creator, last modifier
 * and creation date do not affect equals or hashCode.
 */
package com.galbevel.confluence.plugin.archiving.service.support.reduce;

import com.atlassian.confluence.pages.Page;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.Date;

public class LightPage implements Serializable {

    private long id;
    private String spaceKey;
    private String title;
    private String creatorName;
    private String lastModifierName;
    private Date creationDate;


    public static LightPage fromPage(Page page) {
        return new LightPage(page);
    }

    private LightPage(Page page) {
        this.id = page.getId();
        this.spaceKey = page.getSpaceKey();
        this.title = page.getTitle();
        // A page with no creator gives a null creatorName instead of failing; the last modifier is
        // handled the same way.
        this.creatorName = page.getCreator() != null ? page.getCreator().getName() : null;
        this.lastModifierName = page.getLastModifier() != null ? page.getLastModifier().getName() : null;
        this.creationDate = page.getCreationDate();
    }

    public long getId() {
        return id;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getTitle() {
        return title;
    }

    public String getCreatorName() {
        return creatorName;
    }

    /**
     * @deprecated misspelled, use {@link #getLastModifierName()}
     */
    @Deprecated
    public String getLastModiferName() {
        return lastModifierName;
    }

    public String getLastModifierName() {
        return lastModifierName;
    }

    public Date getCreationDate() {
        return creationDate;
    }


    @Override
    public int hashCode() {
        // Uses the same three fields as equals. Two snapshots of one page taken before and after a
        // retitle are therefore unequal and hash apart.
        return Objects.hashCode(id, spaceKey, title);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (getClass() != o.getClass()) {
            return false;
        }
        LightPage other = (LightPage) o;
        // The long ids are boxed for Objects.equal, and the values are compared rather than the
        // references.
        return Objects.equal(id, other.id)
                && Objects.equal(spaceKey, other.spaceKey)
                && Objects.equal(title, other.title);
    }

    @Override
    public String toString() {
        return String.format("LightPage #%d \"%s\"", id, title);
    }

}
