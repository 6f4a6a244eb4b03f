package com.galbevel.confluence.plugin.archiving.model.ao;

import com.galbevel.confluence.plugin.archiving.model.type.ArchivingEventType;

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
 * Auto-archiving event Active Objects (AO) representation.
 *
 */
@Preload
@Table("ARCHIVING_EVENT")
public interface ContentArchivingEventAo extends Entity
{


    /**
     * Gets timestamp of the audit log entry representing the archiving event.
     *
     * @return Timestamp of the audit log entry representing the archiving event.
     */
    @NotNull
    @Indexed
    @Accessor("DATE")
    public Date getDate();

    /**
     * Sets timestamp of the audit log entry representing the archiving event.
     *
     * @param date Timestamp of the audit log entry representing the archiving event.
     */
    @Mutator("DATE")
    public void setDate(final Date date);

    /**
     * Gets space key of archived pages.
     *
     * @return Space key of archived pages.
     */
    @NotNull
    @Indexed
    @Accessor("SPACE_KEY")
    public String getSpaceKey();

    /**
     * Sets space key of archived pages.
     *
     * @param spaceKey Space key of archived pages.
     */
    @Mutator("SPACE_KEY")
    public void setSpaceKey(final String spaceKey);

    /**
     * Gets type of archiving event.
     *
     * @return Type of archiving event.
     */
    @NotNull
    @Indexed
    @Accessor("EVENT_TYPE")
    public ArchivingEventType getEventType();

    /**
     * Sets type of archiving event.
     *
     * @param eventType Type of archiving event.
     */
    @Mutator("EVENT_TYPE")
    void setEventType(final ArchivingEventType eventType);

    /**
     * Gets user who triggered archiving.
     *
     * @return User who triggered archiving.
     */
    @Accessor("USER")
    String getUser();

    /**
     * Sets user who triggered archiving.
     *
     * @param user User who triggered archiving.
     */
    @Mutator("USER")
    public void setUser(final String user);

    /**
     * Gets IDs of archived pages (comma-separated list).
     *
     * @return IDs of archived pages (comma-separated list).
     */
    @StringLength(StringLength.UNLIMITED)
    @Accessor("PAGE_IDS")
    public String getPageIds();

    /**
     * Sets IDs of archived pages (comma-separated list).
     *
     * @param pageIds IDs of archived pages (comma-separated list).
     */
    @Mutator("PAGE_IDS")
    public void setPageIds(final String pageIds);

    /**
     * Gets remaining count of archived pages to be logged.
     *
     * @return Remaining count of archived pages to be logged.
     */
    @NotNull
    @Accessor("REMAINING_PAGE_COUNT")
    public int getRemainingPageCount();

    /**
     * Sets remaining count of archived pages to be logged.
     *
     * @param remainingPageCount Remaining count of archived pages to be logged.
     */
    @Mutator("REMAINING_PAGE_COUNT")
    public void setRemainingPageCount(final int remainingPageCount);

}
