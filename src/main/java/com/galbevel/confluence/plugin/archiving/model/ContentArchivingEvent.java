/*
 * Holds the outcome of one archiving event for a space: when it happened, its event type, the
 * user, the page ids it covered and how many pages remained beyond those. Instances come either
 * from a stored ContentArchivingEventAo through fromAo, which decodes the stored page id text with
 * ModelUtils, or from the public constructor. getAction turns the event type, and whether any page
 * ids are present, into a short display text. getTotalPageCount adds the listed pages to the
 * remaining ones.
 */
package com.galbevel.confluence.plugin.archiving.model;

import com.galbevel.confluence.plugin.archiving.model.ao.ContentArchivingEventAo;
import com.galbevel.confluence.plugin.archiving.model.type.ArchivingEventType;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class ContentArchivingEvent {

	private int id;
	private Date date;
	private String spaceKey;
	private ArchivingEventType eventType;
	private String user;
	private Set<Long> pageIds;
	private int remainingPageCount;

	/**
	 * Throws rather than returning null, so callers must check the row first.
	 */
	public static ContentArchivingEvent fromAo(ContentArchivingEventAo eventAo) {
		if (eventAo == null) {
			throw new IllegalArgumentException("ContentArchivingEventAo provided must not be null");
		}
		return new ContentArchivingEvent(eventAo.getID(), eventAo.getSpaceKey(), eventAo.getDate(),
										 eventAo.getEventType(), eventAo.getUser(),
										 ModelUtils.deserializeLongSet(eventAo.getPageIds()),
										 eventAo.getRemainingPageCount());
	}

	/**
	 * A null array gives an empty immutable list. A null element inside the array makes the
	 * single-row fromAo throw.
	 */
	public static List<ContentArchivingEvent> fromAo(ContentArchivingEventAo[] eventAos) {
		if (eventAos == null) {
			return Collections.emptyList();
		}
		List<ContentArchivingEvent> events = new ArrayList<>(eventAos.length);
		for (ContentArchivingEventAo event : eventAos) {
			events.add(ContentArchivingEvent.fromAo(event));
		}
		return events;
	}

	/**
	 * The id is fixed at 0 here; only fromAo carries a stored id.
	 */
	public ContentArchivingEvent(String spaceKey, Date date, ArchivingEventType eventType, String user,
								 Set<Long> pageIds, int remainingPageCount) {
		this(0, spaceKey, date, eventType, user, pageIds, remainingPageCount);
	}

	private ContentArchivingEvent(int id, String spaceKey, Date date, ArchivingEventType eventType, String user,
								  Set<Long> pageIds, int remainingPageCount) {
		this.id = id;
		this.spaceKey = spaceKey;
		this.date = date;
		this.eventType = eventType;
		this.user = user;
		this.pageIds = pageIds;
		this.remainingPageCount = remainingPageCount;
	}

	/**
	 * Adds the size of the page id set to the remaining count, e.g. 3 ids plus 7 remaining gives
	 * 10. The page id set must not be null.
	 */
	public long getTotalPageCount() {
		return getPageIds().size() + getRemainingPageCount();
	}

	/**
	 * The ARCHIVED and EXPIRED wording depends on whether pageIds holds anything, and
	 * CollectionUtils.isNotEmpty treats null as empty. A null eventType makes the switch throw
	 * NullPointerException.
	 */
	public String getAction() {
		switch (eventType) {
			case ARCHIVED:
				return CollectionUtils.isNotEmpty(pageIds) ? "archived" : "No page needs to be archived";
			case EXPIRED:
				return CollectionUtils.isNotEmpty(pageIds) ? "are expired" : "All pages are up-to-date";
			case SKIPPED:
				return "skipped";
			case UPDATED:
				return "updated";
			default:
				throw new IllegalStateException("Unknown event type");
		}
	}

	public int getId() {
		return id;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public Date getDate() {
		return date;
	}

	public ArchivingEventType getType() {
		return eventType;
	}

	public String getUser() {
		return user;
	}

	public Set<Long> getPageIds() {
		return pageIds;
	}

	public int getRemainingPageCount() {
		return remainingPageCount;
	}

	@Override
	public String toString() {
		return "ContentArchivingEvent{" +
				"id=" + id +
				", date=" + date +
				", spaceKey='" + spaceKey + '\'' +
				", eventType=" + eventType +
				", user='" + user + '\'' +
				", pageIds=" + pageIds +
				", remainingPageCount=" + remainingPageCount +
				'}';
	}
}
