/*
 * Counts what an archiving pass did: parent pages created or synched, pages created, synched,
 * skipped or trashed, plus the space count and errors kept by AbstractContentLifecycleStats.
 * Results of separate passes are combined with merge, which adds every counter of another instance
 * into this one.
 */
package com.galbevel.confluence.plugin.archiving.model;

import com.galbevel.confluence.plugin.archiving.model.base.AbstractContentLifecycleStats;

import java.util.Collection;

public class ContentArchivingStats extends AbstractContentLifecycleStats {

	private int parentsCreated = 0;
	private int parentsSynched = 0;
	private int pagesCreated = 0;
	private int pagesSynched = 0;
	private int pagesSkipped = 0;
	private int pagesTrashed = 0;

	/**
	 * All counters start at zero, so the result works as a seed that merge can add into.
	 */
	public static ContentArchivingStats empty() {
		return new ContentArchivingStats();
	}

	private ContentArchivingStats() {
		// do nothing - to be used by static method
	}

	public ContentArchivingStats(int spaces, int parentsCreated, int parentsSynched,
								 int pagesCreated, int pagesSynched, int pagesSkipped, int pagesTrashed,
								 Collection<String> errors) {
		setSpaces(spaces);
		setErrors(errors);
		this.parentsCreated = parentsCreated;
		this.parentsSynched = parentsSynched;
		this.pagesCreated = pagesCreated;
		this.pagesSynched = pagesSynched;
		this.pagesSkipped = pagesSkipped;
		this.pagesTrashed = pagesTrashed;
	}

	public int getParentsCreated() {
		return parentsCreated;
	}

	public int getParentsSynched() {
		return parentsSynched;
	}

	public int getPagesCreated() {
		return pagesCreated;
	}

	public int getPagesSynched() {
		return pagesSynched;
	}

	/**
	 * Sums the two counters, e.g. 4 created plus 6 synched gives 10.
	 */
	public int getPagesCreatedOrSynched() {
		return pagesCreated + pagesSynched;
	}

	public int getPagesSkipped() {
		return pagesSkipped;
	}

	public int getPagesTrashed() {
		return pagesTrashed;
	}

	/**
	 * super.merge handles the base class fields first. Each counter of the argument is then added
	 * into this object, which is returned so calls can chain; the argument itself is not changed.
	 * A null argument throws.
	 */
	public ContentArchivingStats merge(ContentArchivingStats stats) {
		super.merge(stats);
		this.parentsCreated += stats.parentsCreated;
		this.parentsSynched += stats.parentsSynched;
		this.pagesCreated += stats.pagesCreated;
		this.pagesSynched += stats.pagesSynched;
		this.pagesSkipped += stats.pagesSkipped;
		this.pagesTrashed += stats.pagesTrashed;
		return this;
	}

}
