package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

/**
 * Stand-in of the host: finds, saves, versions, moves and renames pages.
 */
public interface PageManager {

    /** The page with this id (any version, current or trashed), or null. */
    Page getPage(long pageId);

    /** The current page of the space with this title (ignoring case), or null. */
    Page getPage(String spaceKey, String title);

    /** The current pages without a parent of the space, sorted by title. */
    List<Page> getTopLevelPages(Space space);

    /** The latest versions of the space's pages; only the current (not trashed) ones if asked. */
    List<Page> getPages(Space space, boolean currentOnly);

    /** The number of pages in the subtree of the page, the page included. */
    int countPagesInSubtree(Page page);

    void movePageAsChild(Page page, Page newParent);

    void movePageToTopLevel(Page page, Space space);

    void moveChildrenToNewParent(Page oldParent, Page newParent);

    /** Saves a new version of the page with the new title. */
    void renamePage(Page page, String newTitle);

    /** Saves new content (fires PageCreateEvent for a page) or the changed fields of stored content. */
    void saveContentEntity(ContentEntityObject obj, SaveContext saveContext);

    /** Keeps the current state as a historical version, applies the modification and bumps the version. */
    <T extends ContentEntityObject> void saveNewVersion(T current, Modification<T> modification, SaveContext saveContext);
}
