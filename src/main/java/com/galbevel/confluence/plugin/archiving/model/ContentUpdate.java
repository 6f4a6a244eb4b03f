/*
 * Records one change to a page as a ContentEvent with a PageUpdateEventType: an edit, an added
 * attachment, an explicit expiry mark or a child page update. An update can be rebuilt from a
 * stored ContentUpdateEventAo, created by the new* factories, or parsed from and written to a
 * delimited string in which the type code follows the base event text. anonymized keeps the id,
 * page, date and type but replaces the updater name with the placeholder.
 */
package com.galbevel.confluence.plugin.archiving.model;

import com.google.common.base.Objects;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentUpdateEventAo;
import com.galbevel.confluence.plugin.archiving.model.base.ContentEvent;
import com.galbevel.confluence.plugin.archiving.model.type.PageUpdateEventType;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class ContentUpdate extends ContentEvent {

	private PageUpdateEventType type;

	public static ContentUpdate fromAo(ContentUpdateEventAo updateAo) {
		if (updateAo == null) {
			throw new IllegalArgumentException("ContentUpdateEventAo provided must not be null");
		}
		// The stored type code is mapped back through PageUpdateEventType.fromCode. A null update
		// date in the row throws, because this private constructor copies the date without
		// checking it.
		return new ContentUpdate(updateAo.getID(), updateAo.getPageId(), updateAo.getUpdaterName(),
								 updateAo.getUpdateDate(), PageUpdateEventType.fromCode(updateAo.getType()));
	}

	public static ContentUpdate newMarkedAsExpired(String labelerName, Date expirationDate) {
		return newGeneric(labelerName, expirationDate, PageUpdateEventType.EXPLICITLY_EXPIRED);
	}

	public static ContentUpdate newPageEdited(String editorName, Date editDate) {
		return newGeneric(editorName, editDate, PageUpdateEventType.EDITED);
	}

	public static ContentUpdate newAttachmentAdded(String attachmentAdderName, Date attachmentAddedDate) {
		return newGeneric(attachmentAdderName, attachmentAddedDate, PageUpdateEventType.ATTACHMENT_ADDED);
	}

	/**
	 * Copies only the child's updater and date, not its type, so the parent records the change as
	 * CHILD_UPDATED.
	 */
	public static ContentUpdate newChildUpdated(ContentUpdate childUpdate) {
		return newGeneric(childUpdate.getUpdaterName(), childUpdate.getUpdateDate(),
						  PageUpdateEventType.CHILD_UPDATED);
	}

	/**
	 * Factory-built updates leave id and pageId unset, and unlike the stored-row path they accept
	 * a null date.
	 */
	public static ContentUpdate newGeneric(String updaterName, Date updateDate, PageUpdateEventType type) {
		return new ContentUpdate(updaterName, updateDate, type);
	}

	public ContentUpdate() {
	}

	@Override
	public ContentEvent anonymized() {
		return new ContentUpdate(this.id, this.pageId, ANONYMIZED_USER_NAME_PLACEHOLDER, this.date, this.type);
	}

	private ContentUpdate(int id, long pageId, String updaterName, Date updateDate, PageUpdateEventType type) {
		this.id = id;
		this.pageId = pageId;
		this.originatorName = updaterName;
		// Copies the Date so that later changes to the caller's object do not alter this event.
		this.date = new Date(updateDate.getTime());
		this.type = type;
	}

	private ContentUpdate(String updaterName, Date updateDate, PageUpdateEventType type) {
		this.originatorName = updaterName;
		this.date = updateDate != null ? new Date(updateDate.getTime()) : null;
		this.type = type;
	}

	/**
	 * Splits at the last delimiter: the text before it goes to the base parser and the text after
	 * it is the type code. The delimiter may therefore also appear inside the base part.
	 */
	public ContentUpdate(String storedUpdateEvent) {
		super(StringUtils.substringBeforeLast(storedUpdateEvent, SERIALIZATION_DELIMITER));
		this.type = PageUpdateEventType.fromCode(StringUtils.substringAfterLast(storedUpdateEvent, SERIALIZATION_DELIMITER));
	}

	@Override
	public String serialize() {
		// Matches the string constructor by appending the type code after the last delimiter. A
		// null type throws here.
		return super.serialize() + SERIALIZATION_DELIMITER + type.getCode();
	}

	public String getUpdaterName() {
		return getOriginatorName();
	}

	public java.util.Date getUpdateDate() {
		return getDate();
	}

	public PageUpdateEventType getType() {
		return this.type;
	}

	public String getUpdateAction() {
		return type.getText();
	}

	public boolean isExplicitlyExpired() {
		return type == PageUpdateEventType.EXPLICITLY_EXPIRED;
	}

	@Override
	public int hashCode() {
		// Folds the type into the base hash so it stays consistent with equals, which also
		// compares the type.
		return Objects.hashCode(super.hashCode(), this.type);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (getClass() != o.getClass()) {
			return false;
		} else {
			ContentUpdate other = (ContentUpdate) o;
			return Objects.equal(this.id, other.id)
					&& Objects.equal(this.pageId, other.pageId)
					&& Objects.equal(this.originatorName, other.originatorName)
					&& Objects.equal(this.date, other.date)
					&& Objects.equal(this.type, other.type);
		}
	}

}
