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
 * Records of page updates Active Objects (AO) representation.
 *
 */
@Preload
@Table("PAGE_UPDATE")
public interface ContentUpdateEventAo extends Entity
{

    /**
     * Gets the ID of the page that got updated.
     *
     * @return ID of the page that got updated.
     */
    @NotNull
    @Indexed
    @Accessor("PAGE_ID")
    public long getPageId();

    /**
     * Sets the ID of the page that got updated.
     *
     * @param pageId ID of the page that got updated.
     */
    @Mutator("PAGE_ID")
    public void setPageId(final long pageId);

    /**
     * Gets the name of the updater/last modifier of the page.
     *
     * @return Name of the updater/last modifier of the page.
     */
    @StringLength(255)
    @Accessor("UPDATER_NAME")
    public String getUpdaterName();

    /**
     * Sets the name of the updater/last modifier of the page.
     *
     * @param updaterName Name of the updater/last modifier of the page.
     */
    @Mutator("UPDATER_NAME")
    public void setUpdaterName(final String updaterName);

    /**
     * Gets the date of update for the page.
     *
     * @return date of update for the page.
     */
    @NotNull
    @Indexed
    @Accessor("UPDATE_DATE")
    public Date getUpdateDate();

    /**
     * Sets the date of update for the page.
     *
     * @param updateDate Date of update for the page.
     */
    @Mutator("UPDATE_DATE")
    public void setUpdateDate(final Date updateDate);

    /**
     * Gets type of update (single character).
     *
     * @return Type of update (single character).
     */
    @NotNull
    @StringLength(1)
    @Accessor("TYPE")
    String getType();

    /**
     * Sets type of update (single character).
     *
     * @param type Type of update (single character).
     */
    @Mutator("TYPE")
    public void setType(final String type);

}
