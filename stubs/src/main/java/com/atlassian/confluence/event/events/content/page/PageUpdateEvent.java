package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;

/**
 * Stand-in of the host: fired when a new version of a page is saved (unless the save suppresses
 * events); carries the page and its previous version.
 */
public class PageUpdateEvent extends PageEvent {

    private final Page originalPage;
    private final PageUpdateTrigger updateTrigger;

    public PageUpdateEvent(Object source, Page page, Page originalPage, boolean suppressNotifications,
                           PageUpdateTrigger updateTrigger) {
        super(source, page, suppressNotifications);
        this.originalPage = originalPage;
        this.updateTrigger = updateTrigger != null ? updateTrigger : PageUpdateTrigger.UNKNOWN;
    }

    /** What caused the update; never null. */
    public PageUpdateTrigger getUpdateTrigger() {
        return updateTrigger;
    }
}
