/*
 * Collects what one archiving run over a single fresh space produces: which fresh pages were
 * archived, skipped or trashed, which archive pages and archive parent pages were created or
 * synched, and the error messages raised. Strategies fill it in as they work through branches, and
 * toContentArchivingStats turns the collections into counts. The insertion-ordered sets and maps
 * keep entries in the order the work happened and drop duplicates.
 */
package com.galbevel.confluence.plugin.archiving.service.strategy;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingStats;
import com.galbevel.confluence.plugin.archiving.model.PageArchiving;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ContentArchivingExecutionContext {

	private Space freshSpace;
	private Space archiveSpace;
	private Set<Page> freshPagesArchived = new LinkedHashSet<Page>();
	private Map<Page, PageArchiving> freshPagesSkipped = new LinkedHashMap<Page, PageArchiving>();
	private Map<Page, PageArchiving> archivePagesResulted = new LinkedHashMap<Page, PageArchiving>();
	/**
	 * Holds page ids rather than Page objects, so a page counts as processed whenever its id
	 * matches, whatever Page instance is asked about.
	 */
	private Set<Long> archivePageIdsProcessed = new LinkedHashSet<Long>();
	private Set<Page> archiveParentPagesCreated = new LinkedHashSet<Page>();
	private Set<Page> archiveParentPagesSynched = new LinkedHashSet<Page>();
	private Set<Page> archivePagesCreated = new LinkedHashSet<Page>();
	private Set<Page> archivePagesSynched = new LinkedHashSet<Page>();
	private Set<Page> freshPagesTrashed = new LinkedHashSet<Page>();
	/**
	 * Being a set, the same message added twice is stored and counted once.
	 */
	private Set<String> errors = new LinkedHashSet<String>();

	public ContentArchivingExecutionContext(Space freshSpace) {
		this.freshSpace = freshSpace;
	}

	public Space getFreshSpace() {
		return freshSpace;
	}

	public Space getArchiveSpace() {
		return archiveSpace;
	}

	public void setArchiveSpace(Space archiveSpace) {
		this.archiveSpace = archiveSpace;
	}

	public Set<Page> getFreshPagesArchived() {
		return freshPagesArchived;
	}

	public Map<Page, PageArchiving> getFreshPagesSkipped() {
		return freshPagesSkipped;
	}

	public void addFreshPagesSkipped(Map<Page, PageArchiving> pages) {
		freshPagesSkipped.putAll(pages);
	}

	public Map<Page, PageArchiving> getArchivePagesResulted() {
		return archivePagesResulted;
	}

	public void addArchivePageResulted(Page page, PageArchiving pageArchiving) {
		archivePagesResulted.put(page, pageArchiving);
	}

	public void addArchivePageAsProcessed(Page page) {
		archivePageIdsProcessed.add(page.getId());
	}

	public boolean isArchivePageProcessed(Page page) {
		return archivePageIdsProcessed.contains(page.getId());
	}

	public void addArchiveParentCreated(Page page) {
		archiveParentPagesCreated.add(page);
	}

	public void addArchiveParentSynched(Page page) {
		archiveParentPagesSynched.add(page);
	}

	public void addArchivePageCreated(Page page) {
		archivePagesCreated.add(page);
	}

	public void addArchivePageSynched(Page page) {
		archivePagesSynched.add(page);
	}

	public Set<Page> getFreshPagesTrashed() {
		return freshPagesTrashed;
	}

	public void addFreshPageTrashed(Page page) {
		freshPagesTrashed.add(page);
	}

	public Set<String> getErrors() {
		return errors;
	}

	public void addError(String error) {
		errors.add(error);
	}

	/**
	 * A run counts as successful only while no error message has been added.
	 */
	public boolean isSuccessful() {
		return errors.isEmpty();
	}

	public boolean isFailed() {
		return !isSuccessful();
	}

	/**
	 * Each count is the current size of its collection, so equal pages added twice count once; the
	 * first argument is always the constant 1 and the error set itself is passed along.
	 */
	public ContentArchivingStats toContentArchivingStats() {
		return new ContentArchivingStats(
			1,
			archiveParentPagesCreated.size(),
			archiveParentPagesSynched.size(),
			archivePagesCreated.size(),
			archivePagesSynched.size(),
			freshPagesSkipped.keySet().size(),
			freshPagesTrashed.size(),
			errors
		);
	}

}
