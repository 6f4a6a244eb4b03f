package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.standin.ContentStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host: the page manager over the {@link ContentStore}. Saving a new page fires
 * PageCreateEvent and saving a new version fires PageUpdateEvent (with the previous version),
 * unless the SaveContext suppresses events. Moves fire no event.
 */
public class DefaultPageManager implements PageManager {

    private static final Logger log = Logger.getLogger(DefaultPageManager.class);

    private final ContentStore store;

    public DefaultPageManager(ContentStore store) {
        this.store = store;
    }

    @Override
    public Page getPage(long pageId) {
        ContentEntityObject content = store.getContent(pageId);
        return content instanceof Page ? (Page) content : null;
    }

    @Override
    public Page getPage(String spaceKey, String title) {
        if (spaceKey == null || title == null) {
            return null;
        }
        List<Page> found = store.findLatest(Page.class, page -> page.isCurrent()
                && spaceKey.equalsIgnoreCase(page.getSpaceKey()) && title.equalsIgnoreCase(page.getTitle()));
        for (Page page : found) {
            if (title.equals(page.getTitle())) {
                return page;
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public List<Page> getTopLevelPages(Space space) {
        List<Page> pages = store.findLatest(Page.class, page -> page.isCurrent() && page.getParent() == null
                && space != null && space.equals(page.getSpace()));
        Collections.sort(pages);
        return pages;
    }

    @Override
    public List<Page> getPages(Space space, boolean currentOnly) {
        return store.findLatest(Page.class, page -> (!currentOnly || page.isCurrent())
                && space != null && space.equals(page.getSpace()));
    }

    @Override
    public int countPagesInSubtree(Page page) {
        return page == null ? 0 : 1 + page.getDescendants().size();
    }

    @Override
    public void movePageAsChild(Page page, Page newParent) {
        if (newParent == null) {
            throw new IllegalArgumentException("No new parent given for " + page);
        }
        store.movePage(page, newParent, newParent.getSpace());
    }

    @Override
    public void movePageToTopLevel(Page page, Space space) {
        store.movePage(page, null, space != null ? space : page.getSpace());
    }

    @Override
    public void moveChildrenToNewParent(Page oldParent, Page newParent) {
        for (Page child : new ArrayList<>(oldParent.getChildren())) {
            movePageAsChild(child, newParent);
        }
    }

    @Override
    public void renamePage(Page page, String newTitle) {
        saveNewVersion(page, p -> p.setTitle(newTitle), DefaultSaveContext.DEFAULT, PageUpdateTrigger.PAGE_RENAME);
    }

    /**
     * New content is stored (id, dates and users it lacks filled in, linked to its parent) and,
     * for a page, PageCreateEvent fires unless suppressed. Stored content has its row rewritten
     * (and a page whose parent was set directly is relinked); no event.
     */
    @Override
    public void saveContentEntity(ContentEntityObject obj, SaveContext saveContext) {
        SaveContext context = saveContext != null ? saveContext : DefaultSaveContext.DEFAULT;
        if (!store.isStored(obj)) {
            store.addContent(obj);
            log.debug("Saved new " + obj);
            if (obj instanceof Page && !context.isSuppressEvents()) {
                store.publish(new PageCreateEvent(this, (Page) obj, context.isSuppressNotifications(),
                        PageUpdateTrigger.EDIT_PAGE));
            }
        } else {
            if (obj instanceof Page) {
                store.relinkPage((Page) obj);
            }
            store.contentChanged(obj);
        }
    }

    @Override
    public <T extends ContentEntityObject> void saveNewVersion(T current, Modification<T> modification, SaveContext saveContext) {
        saveNewVersion(current, modification, saveContext, PageUpdateTrigger.EDIT_PAGE);
    }

    /**
     * Keeps the current state as a historical version (a row whose PREVVER is the current id),
     * applies the modification and bumps the version. If the save updates the last modifier, the
     * last-modification date and modifier become now and the current user, except where the
     * modification set them itself. Fires PageUpdateEvent for a page unless suppressed.
     */
    private <T extends ContentEntityObject> void saveNewVersion(T current, Modification<T> modification,
                                                               SaveContext saveContext, PageUpdateTrigger trigger) {
        SaveContext context = saveContext != null ? saveContext : DefaultSaveContext.DEFAULT;
        if (!store.isStored(current)) {
            if (modification != null) {
                modification.modify(current);
            }
            saveContentEntity(current, context);
            return;
        }
        if (!current.isLatestVersion()) {
            throw new IllegalArgumentException("Not the current version: " + current);
        }
        ContentEntityObject historical = current.createHistoricalVersion();
        current.resetLastModificationTouched();
        if (modification != null) {
            modification.modify(current);
        }
        current.setVersion(historical.getVersion() + 1);
        if (context.isUpdateLastModifier()) {
            if (!current.isLastModificationDateTouched()) {
                current.setLastModificationDate(new Date());
            }
            if (!current.isLastModifierTouched()) {
                current.setLastModifier(ContentStore.currentUser());
            }
        }
        current.resetLastModificationTouched();
        store.addHistoricalVersion(current, historical);
        store.contentChanged(current);
        log.debug("Saved new version of " + current);
        if (current instanceof Page && !context.isSuppressEvents()) {
            store.publish(new PageUpdateEvent(this, (Page) current, (Page) historical,
                    context.isSuppressNotifications(), trigger));
        }
    }
}
