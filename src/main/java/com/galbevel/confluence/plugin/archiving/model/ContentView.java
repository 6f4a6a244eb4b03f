/*
 * Records one page view as a ContentEvent with a viewer name and a date. A view comes from a
 * stored ContentViewEventAo, from newGeneric, from an existing update through
 * copyFromContentUpdate, or from a stored string parsed entirely by ContentEvent. anonymized keeps
 * every value but replaces the viewer with the placeholder.
 */
package com.galbevel.confluence.plugin.archiving.model;

import com.galbevel.confluence.plugin.archiving.model.ao.ContentViewEventAo;
import com.galbevel.confluence.plugin.archiving.model.base.ContentEvent;

import java.util.Date;

public class ContentView extends ContentEvent {

	public static ContentView fromAo(ContentViewEventAo viewAo) {
		if (viewAo == null) {
			throw new IllegalArgumentException("ContentViewEventAo provided must not be null");
		}
		return new ContentView(viewAo.getID(), viewAo.getPageId(), viewAo.getViewerName(), viewAo.getViewDate());
	}

	public static ContentView newGeneric(String viewerName, Date viewDate) {
		return new ContentView(viewerName, viewDate);
	}

	/**
	 * Treats the update's author as a viewer at the update's time. The update's id, page id and
	 * type are not carried over.
	 */
	public static ContentView copyFromContentUpdate(ContentUpdate update) {
		return new ContentView(update.getUpdaterName(), update.getUpdateDate());
	}

	public ContentView() {
	}

	@Override
	public ContentEvent anonymized() {
		return new ContentView(this.id, this.pageId, ANONYMIZED_USER_NAME_PLACEHOLDER, this.date);
	}

	private ContentView(int id, long pageId, String viewerName, Date viewDate) {
		this.id = id;
		this.pageId = pageId;
		this.originatorName = viewerName;
		// Unlike ContentUpdate, this keeps the given Date reference instead of copying it, and
		// accepts null.
		this.date = viewDate;
	}

	private ContentView(String viewerName, Date viewDate) {
		this.originatorName = viewerName;
		this.date = viewDate;
	}

	/**
	 * Views have no type suffix, so the whole stored string goes to the base parser.
	 */
	public ContentView(String storedViewEvent) {
		super(storedViewEvent);
	}

	public String getViewerName() {
		return getOriginatorName();
	}

	public java.util.Date getViewDate() {
		return getDate();
	}

}
