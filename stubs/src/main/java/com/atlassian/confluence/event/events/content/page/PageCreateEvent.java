package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;

/**
 * Stand-in of the host: fired when a new page is saved (unless the save suppresses events).
 */
public class PageCreateEvent extends PageEvent {

    private final PageUpdateTrigger updateTrigger;

    public PageCreateEvent(Object source, Page page, boolean suppressNotifications, PageUpdateTrigger updateTrigger) {
        super(source, page, suppressNotifications);
        this.updateTrigger = updateTrigger != null ? updateTrigger : PageUpdateTrigger.UNKNOWN;
    }

    /** What caused the creation; never null. */
    public PageUpdateTrigger getUpdateTrigger() {
        return updateTrigger;
    }
}
