package com.galbevel.confluence.plugin.archiving.service.strategy.impl;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.galbevel.confluence.plugin.archiving.model.PageArchiving;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionContext;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionSpecification;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.PageReplicator;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.SpaceReplicator;
import com.galbevel.confluence.plugin.archiving.service.support.ContentTraversalHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SpaceHelper;
import com.galbevel.confluence.plugin.archiving.service.task.progress.ProgressTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Archiving strategy implementation that simply moves fresh pages to archive spaces.
 */
public class MoveArchivingStrategy extends AbstractReplicatingArchivingStrategy {
    
    private static Logger log = Logger.getLogger(MoveArchivingStrategy.class);
    
    private final Map<Page, Page> freshPagesToArchiveParents;
    
    /**
     * Constructor.
     * 
     * @param spaceManager The Confluence space manager
     * @param pageManager The Confluence page manager
     * @param contentTraversalHelper The helper for traversing page content
     * @param pageReplicator The page replicator component
     * @param spaceReplicator The space replicator component
     * @param spaceHelper The helper for managing space-related operations
     * @param progressTracker The progress tracker
     */
    public MoveArchivingStrategy(final SpaceManager spaceManager,
            final PageManager pageManager, final ContentTraversalHelper contentTraversalHelper,
            final PageReplicator pageReplicator, final SpaceReplicator spaceReplicator,
            final SpaceHelper spaceHelper, final ProgressTracker progressTracker) {
        super(spaceManager, pageManager, contentTraversalHelper, pageReplicator, spaceReplicator,
                spaceHelper, progressTracker);
        
        this.freshPagesToArchiveParents = new HashMap<Page, Page>();
    }

    @Override
    public boolean requiresSortedFreshPages(final int pagesToArchiveCount) {
        return (pagesToArchiveCount > 1);
    }
    
    @Override
    protected void beforePageReplication(final ContentArchivingExecutionSpecification specification,
            final ContentArchivingExecutionContext context) {
        // Nothing to do
    }

    @Override
    protected void replicatePage(final ContentArchivingExecutionContext context,
            final Page freshPageToArchive, final Map<Page, PageArchiving> freshPagesToArchive,
            final Space archiveSpace) {
        Page archiveParent = freshPagesToArchiveParents.get(freshPageToArchive);
        if (!freshPageToArchive.isRootLevel() && (archiveParent == null)) {
            // If the page wasn't archived and doesn't belong to the root of the fresh space, that
            // means we'll have to find (or replicate) the parent first
            final List<Page> freshPartialBranch = contentTraversalHelper.findPartialBranch(
                    freshPageToArchive.getParent(), freshPagesToArchiveParents);
            archiveParent = replicateBranch(context, freshPageToArchive, freshPartialBranch,
                    freshPagesToArchive, archiveSpace.getKey(),
                    freshPagesToArchiveParents.get(freshPartialBranch.get(0)));
        }
        
        // Now that we've found the archive parent page and we are moving the fresh page to the
        // archive space, we have to make sure that the next fresh pages that have this one as their
        // parent follow it to the archive space
        for (final Page childPage : freshPageToArchive.getChildren()) {
            freshPagesToArchiveParents.put(childPage, freshPageToArchive);
        }
        
        pageReplicator.moveChildrenUp(freshPageToArchive);
        log.debug(String.format("Moving <%s> to archive (%d of %d)",
                freshPageToArchive.getTitle(), (1 + context.getFreshPagesArchived().size()),
                freshPagesToArchive.size()));
        
        final boolean wasConflictingPageOverwritten = pageReplicator.moveToSpace(freshPageToArchive,
                archiveSpace, archiveParent);
        if (!wasConflictingPageOverwritten) {
            // The page is new for the archiving space
            afterArchivePageCreated(context, freshPageToArchive, freshPageToArchive,
                    freshPageToArchive, freshPagesToArchive);
        } else {
            afterArchivePageUpdated(context, freshPageToArchive, freshPageToArchive,
                    freshPageToArchive, freshPagesToArchive);
        }
    }

    @Override
    protected void afterPageReplication(final ContentArchivingExecutionSpecification specification,
            final ContentArchivingExecutionContext context) {
        // Clean up the list of archive pages resulted to match the actual pages that are
        // still available in the archive space (some may have been replaced). The corresponding
        // archiving configs and list of fresh pages archived also needs to be updated accordingly.
        final Map<Page, PageArchiving> archivePagesUpdated = context.getArchivePagesResulted();
        final Set<Long> archivePageIdsUpdated = ModelUtils.getPageIds(archivePagesUpdated.keySet());
        archivePagesUpdated.clear();
        
        final Set<Page> freshPagesArchived = context.getFreshPagesArchived();
        final Set<Long> freshPageIdsArchived = ModelUtils.getPageIds(freshPagesArchived);
        freshPagesArchived.clear();
        
        for (final Map.Entry<Page, PageArchiving> entry
                : specification.getFreshPagesToArchive().entrySet()) {
            final Page page = entry.getValue().getFreshPage();
            
            if (archivePageIdsUpdated.contains(page.getId())) {
                archivePagesUpdated.put(page, entry.getValue());
            }
            if (freshPageIdsArchived.contains(page.getId())) {
                freshPagesArchived.add(page);
            }
        }
    }
}
