/*
 * Shared base for archiving strategies that copy branches of fresh pages into an archive space
 * through a page replicator and record each outcome in an execution context. execute ignores a
 * specification with no pages and otherwise hands it to the subclass's executeInternal, which can
 * use replicateBranch and trashPages. replicateBranch finds or creates each archive page by title,
 * moves misplaced ones, and links each to the archive page above it. Every failure is routed
 * through logError, so the run goes on. Errors land in the context, and ThreadDeath is the one
 * throwable let through.
 */
package com.galbevel.confluence.plugin.archiving.service.strategy.impl;

import static com.atlassian.fugue.Option.none;
import static com.atlassian.fugue.Option.some;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.fugue.Option;
import com.galbevel.confluence.plugin.archiving.model.PageArchiving;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionContext;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionSpecification;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingStrategy;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.PageReplicator;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.SpaceReplicator;
import com.galbevel.confluence.plugin.archiving.service.support.ContentTraversalHelper;
import com.galbevel.confluence.plugin.archiving.service.task.progress.ProgressTracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class AbstractArchivingStrategy implements ContentArchivingStrategy {

	private static Logger log = Logger.getLogger(AbstractArchivingStrategy.class);
	
	protected static final int MINIMUM_PAGE_COUNT_FOR_PRESORTING = 100;

	protected PageManager pageManager;
	protected SpaceManager spaceManager;
	protected ContentTraversalHelper contentTraversalHelper;
	protected PageReplicator pageReplicator;
	protected SpaceReplicator spaceReplicator;
	protected ProgressTracker progressTracker;

	public AbstractArchivingStrategy(
			SpaceManager spaceManager,
			PageManager pageManager,
			ContentTraversalHelper contentTraversalHelper,
			PageReplicator pageReplicator,
			SpaceReplicator spaceReplicator,
			ProgressTracker progressTracker) {
		this.spaceManager = spaceManager;
		this.pageManager = pageManager;
		this.contentTraversalHelper = contentTraversalHelper;
		this.pageReplicator = pageReplicator;
		this.spaceReplicator = spaceReplicator;
		this.progressTracker = progressTracker;
	}

	@Override
	public void execute(ContentArchivingExecutionSpecification spec, ContentArchivingExecutionContext context) {
		if (spec.hasNoPagesToArchive()) {
			log.warn(String.format("No pages to archive passed in <%s>", spec.getSpace().getKey()));
		} else {
			executeInternal(spec, context);
		}
	}

	protected abstract void executeInternal(ContentArchivingExecutionSpecification spec, ContentArchivingExecutionContext context);

	/**
	 * Walks freshBranch from top to bottom, making each archive page a child of the one built for
	 * the page above it, starting under archiveParent (null for top level). Archive pages are
	 * matched to fresh pages by title within archiveSpaceKey. Branch pages that are not in
	 * freshPagesToArchive are only recorded as parents. Returns the deepest archive page reached,
	 * or archiveParent unchanged for an empty branch.
	 */
	protected Page replicateBranch(ContentArchivingExecutionContext context, Page freshPageToArchive, List<Page> freshBranch, Map<Page, PageArchiving> freshPagesToArchive, String archiveSpaceKey, Page archiveParent) {

		log.trace(String.format("Replicating branch (top to bottom): %s", freshBranch));

		for (Page freshPage : freshBranch) {
			log.trace(String.format("Replicating <%s> #%d", freshPage.getTitle(), freshPage.getId()));

			boolean isPageToArchive = freshPagesToArchive.keySet().contains(freshPage);
			Page archivePage = pageManager.getPage(archiveSpaceKey, freshPage.getTitle());
			boolean isArchivePageExisting = archivePage != null;

			if (!isArchivePageExisting) {

				if (isPageToArchive) {
					// The position shown is one more than the number of pages recorded as archived
					// so far, e.g. 3 of 5 after two.
					log.debug(String.format("Creating archive for <%s> (%d of %d)", freshPage.getTitle(), 1 + context.getFreshPagesArchived().size(), freshPagesToArchive.size()));
				} else {
					log.debug(String.format("Creating archive for <%s> (parent)", freshPage.getTitle()));
				}

				long targetParentPageId = archiveParent != null ? archiveParent.getId() : 0;

				try {
					archivePage = pageReplicator.replicate(freshPage.getId(), archiveSpaceKey, targetParentPageId);
					// Marking the new page processed stops a later branch that shares this
					// ancestor from replicating it again.
					context.addArchivePageAsProcessed(archivePage);

					if (isPageToArchive) {
						afterArchivePageCreated(context, freshPageToArchive, freshPage, archivePage, freshPagesToArchive);
					} else {
						context.addArchiveParentCreated(archivePage);
					}

				} catch (Throwable t) {
					String errorMessage = String.format("Failed to create archive for <%s>", freshPage.getTitle());
					logError(context, errorMessage, t);
					// If even the proxy fails, getOrElse keeps archivePage. That is still null
					// when replicate itself threw, so the check below ends the branch. If
					// replicate succeeded and a later step threw, the created page is kept as the
					// parent.
					archivePage = createErrorProxyPage(context, freshPage, targetParentPageId, archiveSpaceKey, t).getOrElse(archivePage);
				}

			} else {

				// Relocation runs before the processed check, so a page reached again through
				// another branch is still moved under the current archive parent when its parent
				// differs.
				relocateArchiveBranchPageIfNecessary(context, freshPage, archivePage, archiveParent);

				// Pages already replicated in this run, such as an ancestor shared by several
				// branches, are not copied again but still serve as the parent for the next level.
				if (!context.isArchivePageProcessed(archivePage)) {

					if (isPageToArchive) {
						log.debug(String.format("Updating archive for <%s> (%d of %d)", freshPage.getTitle(), 1 + context.getFreshPagesArchived().size(), freshPagesToArchive.size()));
					} else {
						log.debug(String.format("Updating archive for <%s> (parent)", freshPage.getTitle()));
					}

					try {
						archivePage = pageReplicator.replicate(freshPage.getId(), archivePage.getId());
						context.addArchivePageAsProcessed(archivePage);

						if (isPageToArchive) {
							afterArchivePageUpdated(context, freshPageToArchive, freshPage, archivePage, freshPagesToArchive);
						} else {
							context.addArchiveParentSynched(archivePage);
						}

					} catch (Throwable t) {
						String errorMessage = String.format("Failed to update archive for <%s>, skipping", freshPage.getTitle());
						// A failed update keeps the existing archive page, so the branch continues
						// beneath it.
						logError(context, errorMessage, t);
					}

				} else {
					log.trace("Skipping already processed <" + freshPage.getTitle() + ">");
				}

			}

			// Every later page would have no archive parent to go under, so the rest of the branch
			// is abandoned and the last good parent is returned.
			if (archivePage != null) {
				archiveParent = archivePage;
			} else {
				String errorMessage = "Terminating branch as archive branch page is unavailable";
				logError(context, errorMessage);
				break;
			}

		}

		return archiveParent;
	}

	/**
	 * Puts a placeholder page carrying the error into the archive where the failed page should
	 * have gone. Returns none when that fails too, after recording a second error.
	 */
	private Option<Page> createErrorProxyPage(ContentArchivingExecutionContext context, Page freshPage, long targetParentPageId, String archiveSpaceKey, Throwable error) {
		Page errorPage = null;

		try {
			String content = createErrorPageMarkup(error);
			errorPage = pageReplicator.createProxy(freshPage.getId(), archiveSpaceKey, targetParentPageId, content);
		} catch (Throwable t) {
			String errorMessage = String.format("Failed to create archive error page for <%s>", freshPage.getTitle());
			logError(context, errorMessage, t);
		}

		return errorPage != null ? some(errorPage) : none();
	}

	/**
	 * Builds storage-format markup: a warning macro with a title and a message, followed by a
	 * noformat macro holding the full stack trace inside CDATA.
	 */
	private String createErrorPageMarkup(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));

		String markup = String.format(
			"<ac:structured-macro ac:name=\"warning\"><ac:parameter ac:name=\"title\">%s</ac:parameter><ac:rich-text-body><p>%s</p></ac:rich-text-body></ac:structured-macro><ac:structured-macro ac:name=\"noformat\"><ac:plain-text-body><![CDATA[%s]]></ac:plain-text-body></ac:structured-macro>",
			"Better Content Archiving has failed to create this page.",
			"Please report the error below to <a href=\"https://support.example/customer-support\">https://support.example/customer-support</a>",
			writer.toString()
		);

		return markup;
	}

	/**
	 * The archive page is in place when both it and the expected parent are absent, or when the
	 * expected parent equals its current parent; otherwise it is moved. For example, an archive
	 * page that has a parent but gets a null archiveParent goes to top level. A failed move is
	 * recorded, and the caller carries on with the page where it is.
	 */
	protected void relocateArchiveBranchPageIfNecessary(ContentArchivingExecutionContext context, Page freshPage, Page archivePage, Page archiveParent) {

		boolean haveNoParents = archiveParent == null && archivePage.getParent() == null;
		boolean haveMatchingParents = archiveParent != null && archiveParent.equals(archivePage.getParent());
		boolean isCorrectLocation = haveNoParents || haveMatchingParents;

		if (!isCorrectLocation) {
			log.debug("Moving existing archive for <" + freshPage.getTitle() + "> to " + (archiveParent != null ? "a child of <" + archiveParent.getTitle() + ">" : "top level"));

			try {
				pageReplicator.move(archivePage, archiveParent);
			} catch (Throwable t) {
				String errorMessage = String.format("Failed to move existing archive for <%s>", freshPage.getTitle());
				logError(context, errorMessage, t);
			}
		}
	}

	/**
	 * Trashes in the reverse of the set's iteration order, so pages added to it later go first.
	 * Each failure is recorded and the loop moves on, and only pages removed without error are
	 * counted as trashed.
	 */
	protected void trashPages(ContentArchivingExecutionContext context, Set<Page> freshPagesToTrash) {
		List<Page> pagesInReverseOrder = new ArrayList<Page>(freshPagesToTrash);
		Collections.reverse(pagesInReverseOrder);

		for (Page page : pagesInReverseOrder) {
			log.debug(String.format("Trashing fresh of <%s> (%d of %d)", page.getTitle(), 1 + context.getFreshPagesTrashed().size(), freshPagesToTrash.size()));

			try {
				pageReplicator.silentlyRemove(page);
				context.addFreshPageTrashed(page);
			} catch (Throwable t) {
				String errorMessage = String.format("Failed to trash <%s>", page.getTitle());
				logError(context, errorMessage, t);
			}
		}
	}

	/**
	 * Final, so subclasses cannot change how a created archive page is counted: it goes to the
	 * created set and to the result maps.
	 */
	protected final void afterArchivePageCreated(ContentArchivingExecutionContext context, Page freshPageToArchive, Page freshBranchPage, Page archiveBranchPage, Map<Page, PageArchiving> freshPagesToArchive) {
		context.addArchivePageCreated(archiveBranchPage);
		updateResultMaps(context, freshBranchPage, archiveBranchPage, freshPagesToArchive);
	}

	protected final void afterArchivePageUpdated(ContentArchivingExecutionContext context, Page freshPageToArchive, Page freshBranchPage, Page archiveBranchPage, Map<Page, PageArchiving> freshPagesToArchive) {
		context.addArchivePageSynched(archiveBranchPage);
		updateResultMaps(context, freshBranchPage, archiveBranchPage, freshPagesToArchive);
	}

	private void updateResultMaps(ContentArchivingExecutionContext context, Page freshBranchPage, Page archiveBranchPage, Map<Page, PageArchiving> freshPagesToArchive) {
		// Records the branch page with its own PageArchiving (it is itself a page to archive).
		context.getFreshPagesArchived().add(freshBranchPage);
		// Keyed by archive page, so an archive page written again replaces its earlier entry.
		context.addArchivePageResulted(archiveBranchPage, freshPagesToArchive.get(freshBranchPage));
	}

	protected void logError(ContentArchivingExecutionContext context, String errorMessage) {
		logError(context, errorMessage, null);
	}

	/**
	 * Adds the message to the context, which marks the run failed, and logs it with the stack
	 * trace when there is one.
	 */
	protected void logError(ContentArchivingExecutionContext context, String errorMessage, Throwable t) {
		// A stopped task's ThreadDeath is no page failure: it passes on and ends the run.
		if (t instanceof ThreadDeath) {
			throw (ThreadDeath) t;
		}
		context.addError(errorMessage);
		if (t != null) {
			log.error(errorMessage, t);
		} else {
			log.error(errorMessage);
		}
	}
}
