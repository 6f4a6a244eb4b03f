/*
 * JAXB model for a REST response that adds a draft flag to a content status. The constructor
 * copies the id, summary and both timestamps from an existing ContentStatus, then stores the flag
 * beside them.
 */
package com.galbevel.confluence.plugin.archiving.web.rest.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ContentStatusWithMeta extends ContentStatus
{
    @XmlElement
    protected boolean isDraft;

    public ContentStatusWithMeta(ContentStatus contentStatus, boolean isDraft)
    {
        // Copies all four fields through the parent constructor, so contentStatus must be non-null
        // or this line throws.
        super(contentStatus.getId(), contentStatus.getContentStatusSummary(), contentStatus.getLastUpdated(), contentStatus.getLastViewed());
        this.isDraft = isDraft;
    }

    public boolean isDraft()
    {
        return isDraft;
    }

    @Override
    public String toString()
    {
        return "ContentStatusWithMeta{" +
                "id=" + id +
                ", contentStatusSummary=" + contentStatusSummary +
                ", lastUpdated=" + lastUpdated +
                ", lastViewed=" + lastViewed +
                ", isDraft=" + isDraft +
                '}';
    }
}
