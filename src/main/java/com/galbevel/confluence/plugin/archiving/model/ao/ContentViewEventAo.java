package com.galbevel.confluence.plugin.archiving.model.ao;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Records of page views Active Objects (AO) representation.
 *
 */
@Preload
@Table("PAGE_VIEW")
public interface ContentViewEventAo extends Entity
{


    /**
     * Gets the ID of the page that got viewed.
     *
     * @return ID of the page that got viewed.
     */
    @NotNull
    @Indexed
    @Accessor("PAGE_ID")
    public long getPageId();

    /**
     * Sets the ID of the page that got viewed.
     *
     * @param pageId ID of the page that got viewed.
     */
    @Mutator("PAGE_ID")
    public void setPageId(final long pageId);

    /**
     * Gets the name of the viewer of the page.
     *
     * @return Name of the viewer of the page.
     */
    @StringLength(255)
    @Accessor("VIEWER_NAME")
    String getViewerName();

    /**
     * Sets the name of the viewer of the page.
     *
     * @param viewerName Name of the viewer of the page.
     */
    @Mutator("VIEWER_NAME")
    public void setViewerName(final String viewerName);

    /**
     * Gets the date of view of the page.
     *
     * @return date of view of the page.
     */
    @NotNull
    @Indexed
    @Accessor("VIEW_DATE")
    Date getViewDate();

    /**
     * Sets the date of view of the page.
     *
     * @param viewDate Date of view of the page.
     */
    @Mutator("VIEW_DATE")
    public void setViewDate(final Date viewDate);

}
