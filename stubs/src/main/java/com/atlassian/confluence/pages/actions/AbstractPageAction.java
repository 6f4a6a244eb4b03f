package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;

/**
 * Stand-in of the host: base of page actions. The request's {@code pageId} names the page; the host finds the
 * page through its page manager and hands it over with {@link #setPage(AbstractPage)} before the permission check.
 */
public abstract class AbstractPageAction extends ConfluenceActionSupport {

    private AbstractPage page;
    private long pageId;

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public long getPageId() {
        return page != null ? page.getId() : pageId;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
    }

    public AbstractPage getPage() {
        return page;
    }

    public Space getSpace() {
        return page != null ? page.getSpace() : null;
    }

    public String getSpaceKey() {
        Space space = getSpace();
        return space != null ? space.getKey() : null;
    }

    /** A logged-in user who can view the page. */
    @Override
    public boolean isPermitted() {
        return super.isPermitted() && (page == null
                || permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, page));
    }
}
