package com.galbevel.confluence.plugin.archiving.model.ao;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Records of content quality statistics per space Active Objects (AO) representation.
 *
 */
@Preload
@Table("CNTNT_QUALITY_STATS")
public interface ContentQualityStatsAo extends Entity
{

    /**
     * Gets space key.
     *
     * @return Space key.
     */
    @NotNull
    @Indexed
    @Accessor("SPACE_KEY")
    public String getSpaceKey();

    /**
     * Sets space key.
     *
     * @param spaceKey Space key.
     */
    @Mutator("SPACE_KEY")
    public void setSpaceKey(final String spaceKey);

    /**
     * Gets date of content quality calculation.
     *
     * @return Date of content quality calculation.
     */
    @NotNull
    @Accessor("CALCULATION_DATE")
    Date getDate();

    /**
     * Sets date of content quality calculation.
     *
     * @param date Date of content quality calculation.
     */
    @Mutator("CALCULATION_DATE")
    public void setDate(final Date date);

    /**
     * Gets number of fresh pages.
     *
     * @return Number of fresh pages.
     */
    @NotNull
    @Accessor("FRESH_PAGES")
    public Integer getFreshPages();

    /**
     * Sets number of fresh pages.
     *
     * @param freshPages Number of fresh pages.
     */
    @Mutator("FRESH_PAGES")
    public void setFreshPages(final Integer freshPages);

    /**
     * Gets number of expired pages.
     *
     * @return Number of expired pages.
     */
    @NotNull
    @Accessor("EXPIRED_PAGES")
    public Integer getExpiredPages();

    /**
     * Sets number of expired pages.
     *
     * @param expiredPages Number of expired pages.
     */
    @Mutator("EXPIRED_PAGES")
    public void setExpiredPages(final Integer expiredPages);

    /**
     * Gets number of unviewed pages.
     *
     * @return Number of unviewed pages.
     */
    @NotNull
    @Accessor("NOT_VIEWED_PAGES")
    public Integer getNotViewedPages();

    /**
     * Sets number of unviewed pages.
     *
     * @param notViewedPages Number of unviewed pages.
     */
    @Mutator("NOT_VIEWED_PAGES")
    public void setNotViewedPages(final Integer notViewedPages);

    /**
     * Gets number of archived pages.
     *
     * @return Number of archived pages.
     */
    @NotNull
    @Accessor("ARCHIVED_PAGES")
    public Integer getArchivedPages();

    /**
     * Sets number of archived pages.
     *
     * @param archivedPages Number of archived pages.
     */
    @Mutator("ARCHIVED_PAGES")
    public void setArchivedPages(final Integer archivedPages);

}
