/*
 * Immutable notification email template of a given type: subject, body, whether it is the built-in
 * default, and when it was last updated. A stored template comes from a
 * NotificationEmailTemplateAo and is marked as not default. createDefault builds one from the
 * type's default subject and the content supplied by the caller.
 */
package com.galbevel.confluence.plugin.archiving.model;

import com.galbevel.confluence.plugin.archiving.model.ao.NotificationEmailTemplateAo;
import com.galbevel.confluence.plugin.archiving.model.type.NotificationEmailTemplateType;

import java.util.Date;

public class NotificationEmailTemplate {

	private final NotificationEmailTemplateType type;
	private final String subject;
	private final String content;
	private final boolean defaultContent;
	private final Date updated;

	public static NotificationEmailTemplate fromAo(NotificationEmailTemplateType type, NotificationEmailTemplateAo ao) {
		if (ao == null) {
			throw new IllegalArgumentException("NotificationEmailTemplateAo provided must not be null");
		}
		// The type is passed in separately because it is not read from the row. This path always
		// sets defaultContent to false.
		return new NotificationEmailTemplate(type, ao.getSubject(), ao.getContent(), false, ao.getUpdated());
	}

	public static NotificationEmailTemplate createDefault(NotificationEmailTemplateType type, String defaultContent) {
		// The updated date is the moment of creation, so two default templates of the same type
		// built at different times differ only in that date.
		return new NotificationEmailTemplate(
				type, type.getDefaultSubject(), defaultContent, true, new Date());
	}

	private NotificationEmailTemplate(NotificationEmailTemplateType type, String subject, String content,
									  boolean defaultContent, Date updated) {
		this.type = type;
		this.subject = subject;
		this.content = content;
		this.defaultContent = defaultContent;
		this.updated = updated;
	}

	public NotificationEmailTemplateType getType() {
		return type;
	}

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}

	public boolean isDefaultContent() {
		return defaultContent;
	}

	public Date getUpdated() {
		return updated;
	}

}
