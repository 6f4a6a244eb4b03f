package com.galbevel.confluence.plugin.archiving.model.ao;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

/**
 * Defines e-mail notification email template stored into the database, unique per type.
 *
 */
@Preload
@Table("NTFCTN_EMAIL_TMPLT")
public interface NotificationEmailTemplateAo extends Entity
{

    /**
     * Gets type of email template.
     *
     * @return Type of email template.
     */
    @NotNull
    @Unique
    @StringLength(10)
    @Accessor("TYPE")
    String getType();

    /**
     * Sets type of email template.
     *
     * @param type Type of email template.
     */
    @Mutator("TYPE")
    public void setType(String type);

    /**
     * Gets email template subject.
     *
     * @return Email template subject.
     */
    @StringLength(StringLength.UNLIMITED)
    @Accessor("SUBJECT")
    public String getSubject();

    /**
     * Sets email template subject.
     *
     * @param subject Email template subject.
     */
    @Mutator("SUBJECT")
    public void setSubject(final String subject);

    /**
     * Gets email template content.
     *
     * @return Email template content.
     */
    @StringLength(StringLength.UNLIMITED)
    @Accessor("CONTENT")
    public String getContent();

    /**
     * Sets email template content.
     *
     * @param template Email template content.
     */
    @Mutator("CONTENT")
    public void setContent(final String template);

    /**
     * Gets last time updated (date).
     *
     * @return Last time updated (date).
     */
    @NotNull
    @Accessor("UPDATED")
    Date getUpdated();

    /**
     * Sets last time updated (date).
     *
     * @param date Last time updated (date).
     */
    @Mutator("UPDATED")
    public void setUpdated(final Date date);

}
