/*
 * Keeps the constructor's page and returns it as both page and content.
 */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Page;

/**
 * Stand-in of the host: base of the events about a page.
 */
public class PageEvent extends ContentEvent {

    private final Page page;

    public PageEvent(Object source, Page page, boolean suppressNotifications) {
        super(source, suppressNotifications);
        this.page = page;
    }

    public Page getPage() {
        return page;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + page + "]";
    }
}
