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
 * Records of content event index builds per space Active Objects (AO) representation.
 *
 */
@Preload
@Table("EVENT_INDEX_BUILD")
public interface ContentEventIndexBuildAo extends Entity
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
     * Gets last rebuild date of content event index of space.
     *
     * @return Date of last rebuild of content event index of space.
     */
    @NotNull
    @Indexed
    @Accessor("DATE")
    Date getDate();

    /**
     * Sets last rebuild date of content event index of space.
     *
     * @param date Date of last rebuild of content event index of space.
     */
    @Mutator("DATE")
    public void setDate(final Date date);

}
