/*
 * Gathers the execution contexts of several per-space runs into one result, reduced to light space
 * and page values. addExecutionContext is the only writer: each call records the fresh-to-archive
 * space pairing in both directions, the archive pages and skipped pages for that fresh space, and
 * a reverse lookup from archive page to fresh page, and merges the run's stats into a running
 * total. The getters expose these maps directly, and two methods derive per-space page counts from
 * them.
 */
package com.galbevel.confluence.plugin.archiving.service.strategy;

import static com.galbevel.confluence.plugin.archiving.model.ContentArchivingStats.empty;
import static com.galbevel.confluence.plugin.archiving.service.support.reduce.DataReducer.lightenPageKeyedPageArchivingMap;
import static com.galbevel.confluence.plugin.archiving.service.support.reduce.LightSpace.fromSpace;

import com.galbevel.confluence.plugin.archiving.model.ContentArchivingStats;
import com.galbevel.confluence.plugin.archiving.model.base.DefaultSpaceAndPageCountingStats;
import com.galbevel.confluence.plugin.archiving.model.base.SpaceAndPageCountingStats;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightPage;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightPageArchiving;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightSpace;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ContentArchivingExecutionResult {

	/**
	 * The value is null for a fresh space whose run never set an archive space.
	 */
	private Map<LightSpace, LightSpace> freshSpacesToArchiveSpaces = new LinkedHashMap<LightSpace, LightSpace>();
	/**
	 * When no archive space was set, the fresh space is its own key here, so getArchiveSpaces then
	 * includes that fresh space.
	 */
	private Map<LightSpace, LightSpace> archiveSpacesToFreshSpaces = new LinkedHashMap<LightSpace, LightSpace>();
	private Map<LightSpace, Map<LightPage, LightPageArchiving>> freshSpacesToArchivePages = new LinkedHashMap<LightSpace, Map<LightPage, LightPageArchiving>>();
	private Map<LightSpace, Map<LightPage, LightPageArchiving>> freshSpacesToSkippedPages = new LinkedHashMap<LightSpace, Map<LightPage, LightPageArchiving>>();
	private Map<LightPage, LightPage> archivePagesToFreshPages = new LinkedHashMap<LightPage, LightPage>();
	private ContentArchivingStats aggregatedContentArchivingStats = empty();

	public void addExecutionContext(ContentArchivingExecutionContext executionContext) {
		LightSpace freshSpace = fromSpace(executionContext.getFreshSpace());
		// Adding the same fresh space again replaces its entry while keeping its original position
		// in the insertion order.
		freshSpacesToArchiveSpaces.put(freshSpace, executionContext.getArchiveSpace() != null ? fromSpace(executionContext.getArchiveSpace()) : null);
		archiveSpacesToFreshSpaces.put(executionContext.getArchiveSpace() != null ? fromSpace(executionContext.getArchiveSpace()) : freshSpace, freshSpace);

		Map<LightPage, LightPageArchiving> archivePages = lightenPageKeyedPageArchivingMap(executionContext.getArchivePagesResulted());
		freshSpacesToArchivePages.put(freshSpace, archivePages);

		freshSpacesToSkippedPages.put(freshSpace, lightenPageKeyedPageArchivingMap(executionContext.getFreshPagesSkipped()));

		for (Entry<LightPage, LightPageArchiving> archivePageEntry : archivePages.entrySet()) {
			// A later context overwrites an archive page already present, so the last run that
			// produced it decides its fresh page.
			archivePagesToFreshPages.put(archivePageEntry.getKey(), archivePageEntry.getValue().getFreshPage());
		}

		// Each context's stats go to merge on the object created at construction, and
		// getAggregatedContentArchivingStats returns that same object.
		aggregatedContentArchivingStats.merge(executionContext.toContentArchivingStats());
	}

	public Set<LightSpace> getFreshSpaces() {
		return freshSpacesToArchiveSpaces.keySet();
	}

	public Set<LightSpace> getArchiveSpaces() {
		return archiveSpacesToFreshSpaces.keySet();
	}

	public Map<LightSpace, LightSpace> getFreshSpacesToArchiveSpaces() {
		return freshSpacesToArchiveSpaces;
	}

	public Map<LightSpace, LightSpace> getArchiveSpacesToFreshSpaces() {
		return archiveSpacesToFreshSpaces;
	}

	public Map<LightPage, LightPage> getArchivePagesToFreshPages() {
		return archivePagesToFreshPages;
	}

	public Map<LightSpace, Map<LightPage, LightPageArchiving>> getArchivePagesByFreshSpace() {
		return freshSpacesToArchivePages;
	}

	public Map<LightSpace, Map<LightPage, LightPageArchiving>> getSkippedPagesByFreshSpace() {
		return freshSpacesToSkippedPages;
	}

	/**
	 * Counts archive pages per archive space key by looking up the fresh space paired with each
	 * archive space and taking the size of that fresh space's archive page map. Example: an
	 * archive space paired with fresh space A, whose run resulted in 7 archive pages, gets 7; a
	 * run with no archive space is counted under the fresh space's own key.
	 */
	public SpaceAndPageCountingStats getArchivePageStatsByArchiveSpace() {
		DefaultSpaceAndPageCountingStats archivePageStatsByArchiveSpace = new DefaultSpaceAndPageCountingStats();
		for (LightSpace archiveSpace : archiveSpacesToFreshSpaces.keySet()) {
			LightSpace freshSpace = archiveSpacesToFreshSpaces.get(archiveSpace);
			archivePageStatsByArchiveSpace.addPagesForSpace(archiveSpace.getKey(), freshSpacesToArchivePages.get(freshSpace).size());
		}
		return archivePageStatsByArchiveSpace;
	}

	/**
	 * One entry per fresh space key, holding the number of pages its run skipped, zero included.
	 */
	public SpaceAndPageCountingStats getPageSkippingStatsByFreshSpace() {
		DefaultSpaceAndPageCountingStats pageSkippingStatsByFreshSpace = new DefaultSpaceAndPageCountingStats();
		for (Entry<LightSpace, Map<LightPage, LightPageArchiving>> skippedPages : freshSpacesToSkippedPages.entrySet()) {
			pageSkippingStatsByFreshSpace.addPagesForSpace(skippedPages.getKey().getKey(), skippedPages.getValue().size());
		}
		return pageSkippingStatsByFreshSpace;
	}

	public ContentArchivingStats getAggregatedContentArchivingStats() {
		return aggregatedContentArchivingStats;
	}

}
