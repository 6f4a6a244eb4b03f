/*
 * Snapshot of page freshness for one space on one date: counts of fresh, expired, not-viewed and
 * archived pages. It is filled either from a stored ContentQualityStatsAo through fromAo, which
 * rejects null, or directly through the public constructor. It is read-only after creation, since
 * the class exposes only getters.
 */
package com.galbevel.confluence.plugin.archiving.model;

import com.galbevel.confluence.plugin.archiving.model.ao.ContentQualityStatsAo;

import java.util.Date;

public class ContentQualityStats {

	private String spaceKey;
	private Date date;
	private int freshPages;
	private int expiredPages;
	private int notViewedPages;
	private int archivedPages;

	public static ContentQualityStats fromAo(ContentQualityStatsAo statsAo) {
		if (statsAo == null) {
			throw new IllegalArgumentException("ContentQualityStatsAo provided must not be null");
		}
		return new ContentQualityStats(statsAo.getSpaceKey(), statsAo.getDate(),
									   statsAo.getFreshPages(), statsAo.getExpiredPages(),
									   statsAo.getNotViewedPages(), statsAo.getArchivedPages());
	}

	public ContentQualityStats(String spaceKey, Date date, int freshPages,
							   int expiredPages, int notViewedPages, int archivedPages) {
		this.spaceKey = spaceKey;
		this.date = date;
		this.freshPages = freshPages;
		this.expiredPages = expiredPages;
		this.notViewedPages = notViewedPages;
		this.archivedPages = archivedPages;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public Date getDate() {
		return date;
	}

	public int getFreshPages() {
		return freshPages;
	}

	public int getExpiredPages() {
		return expiredPages;
	}

	public int getNotViewedPages() {
		return notViewedPages;
	}

	public int getArchivedPages() {
		return archivedPages;
	}

	/**
	 * The space key is left out, so the output is the date followed by the four counts, e.g.
	 * "fresh: 5, expired: 2, not-viewed: 1, archived: 0".
	 */
	@Override
	public String toString() {
		return String.format("%s - fresh: %d, expired: %d, not-viewed: %d, archived: %d",
							 date, freshPages, expiredPages, notViewedPages, archivedPages);
	}

}
