package com.galbevel.confluence.plugin.archiving.service.strategy.impl;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.galbevel.confluence.plugin.archiving.model.PageArchiving;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionContext;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionSpecification;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.PageReplicator;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.SpaceReplicator;
import com.galbevel.confluence.plugin.archiving.service.support.ContentTraversalHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SpaceHelper;
import com.galbevel.confluence.plugin.archiving.service.task.progress.ProgressTracker;

import java.util.List;
import java.util.Map;

/**
 * Archiving strategy implementation that creates archive copies of fresh pages and then moves the
 * fresh pages to trash.
 */
public class CopyAndTrashArchivingStrategy extends AbstractReplicatingArchivingStrategy {
    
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
    public CopyAndTrashArchivingStrategy(final SpaceManager spaceManager,
            final PageManager pageManager, final ContentTraversalHelper contentTraversalHelper,
            final PageReplicator pageReplicator, final SpaceReplicator spaceReplicator,
            final SpaceHelper spaceHelper, final ProgressTracker progressTracker) {
        super(spaceManager, pageManager, contentTraversalHelper, pageReplicator, spaceReplicator,
                spaceHelper, progressTracker);
    }

    @Override
    public boolean requiresSortedFreshPages(final int pagesToArchiveCount) {
        return pagesToArchiveCount >= MINIMUM_PAGE_COUNT_FOR_PRESORTING;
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
        final List<Page> freshBranch = contentTraversalHelper.findBranch(freshPageToArchive);
        replicateBranch(context, freshPageToArchive, freshBranch, freshPagesToArchive,
                archiveSpace.getKey(), null);
    }

    @Override
    protected void afterPageReplication(final ContentArchivingExecutionSpecification specification,
            final ContentArchivingExecutionContext context) {
        trashPages(context, context.getFreshPagesArchived());
    }
}
