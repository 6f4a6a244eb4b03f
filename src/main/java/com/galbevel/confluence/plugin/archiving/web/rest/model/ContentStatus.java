/*
 * JAXB-mapped value holding a page id, its status summary and its last update and last view
 * events; the summary is written to JSON under the element name "status".
 */
package com.galbevel.confluence.plugin.archiving.web.rest.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ContentStatus {

    /**
     * Fields are protected so ContentStatusNode's copying constructor can read them directly from
     * another instance.
     */
    @XmlElement
    protected long id;
    @XmlElement(name = "status")
    protected ContentStatusSummary contentStatusSummary;
    @XmlElement
    protected ContentStatusEvent lastUpdated;
    @XmlElement
    protected ContentStatusEvent lastViewed;

    /**
     * No null checks: the summary and both events are stored as passed.
     */
    public ContentStatus(long id, ContentStatusSummary contentStatusSummary, ContentStatusEvent lastUpdated, ContentStatusEvent lastViewed) {
        this.id = id;
        this.contentStatusSummary = contentStatusSummary;
        this.lastUpdated = lastUpdated;
        this.lastViewed = lastViewed;
    }

    public long getId() {
        return id;
    }

    public ContentStatusSummary getContentStatusSummary() {
        return contentStatusSummary;
    }

    public ContentStatusEvent getLastUpdated() {
        return lastUpdated;
    }

    public ContentStatusEvent getLastViewed() {
        return lastViewed;
    }

    @Override
    public String toString() {
        return "ContentStatus{" +
                "id=" + id +
                ", contentStatusSummary=" + contentStatusSummary +
                ", lastUpdated=" + lastUpdated +
                ", lastViewed=" + lastViewed +
                '}';
    }

}
