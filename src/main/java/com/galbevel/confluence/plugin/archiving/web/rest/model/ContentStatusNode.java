/*
 * ContentStatus extended with the page details a tree view needs: title, URL path, whether the
 * page has children and whether it is a space home page.
 */
package com.galbevel.confluence.plugin.archiving.web.rest.model;

import com.atlassian.confluence.pages.Page;

import javax.xml.bind.annotation.XmlElement;

public class ContentStatusNode extends ContentStatus {

    @XmlElement
    private String title;
    @XmlElement
    private String url;
    @XmlElement
    private boolean hasChildren;
    @XmlElement
    private boolean isHomePage;

    /**
     * Takes id, summary and events from the given status and the rest from the page; the page's
     * own id is not read, so the node's id is whatever the status carries.
     */
    public ContentStatusNode(Page page, ContentStatus contentStatus) {
        this(contentStatus.id, page.getTitle(), page.getUrlPath(), contentStatus.contentStatusSummary, contentStatus.lastUpdated, contentStatus.lastViewed, page.hasChildren(), page.isHomePage());
    }

    public ContentStatusNode(long id, String title, String url, ContentStatusSummary status, ContentStatusEvent lastUpdated, ContentStatusEvent lastViewed, boolean hasChildren, boolean isHomePage) {
        super(id, status, lastUpdated, lastViewed);
        this.title = title;
        this.url = url;
        this.hasChildren = hasChildren;
        this.isHomePage = isHomePage;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    public boolean isHomePage() {
        return isHomePage;
    }

}
