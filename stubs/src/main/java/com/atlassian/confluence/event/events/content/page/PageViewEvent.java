package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

/**
 * Stand-in of the host: fired when a page is viewed.
 */
public class PageViewEvent extends PageEvent {

    public PageViewEvent(Object source, Page page) {
        super(source, page, true);
    }
}
