package com.galbevel.confluence.plugin.archiving.service.strategy.impl;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionContext;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionSpecification;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.PageReplicator;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.SpaceReplicator;
import com.galbevel.confluence.plugin.archiving.service.support.ContentTraversalHelper;
import com.galbevel.confluence.plugin.archiving.service.task.progress.ProgressTracker;

/**
 * Archiving strategy implementation that simply moves the fresh pages to trash.
 */
public class TrashArchivingStrategy extends AbstractArchivingStrategy {
    
    /**
     * Constructor.
     * 
     * @param spaceManager The Confluence space manager
     * @param pageManager The Confluence page manager
     * @param contentTraversalHelper The helper for traversing page content
     * @param pageReplicator The page replicator component
     * @param spaceReplicator The space replicator component
     * @param progressTracker The progress tracker
     */
    public TrashArchivingStrategy(final SpaceManager spaceManager, final PageManager pageManager,
            final ContentTraversalHelper contentTraversalHelper, final PageReplicator pageReplicator,
            final SpaceReplicator spaceReplicator, final ProgressTracker progressTracker) {
        super(spaceManager, pageManager, contentTraversalHelper, pageReplicator, spaceReplicator,
                progressTracker);
    }

    @Override
    public boolean requiresSortedFreshPages(final int pagesToArchiveCount) {
        return pagesToArchiveCount >= MINIMUM_PAGE_COUNT_FOR_PRESORTING;
    }
    
    @Override
    protected void executeInternal(final ContentArchivingExecutionSpecification specification,
            final ContentArchivingExecutionContext context) {
        trashPages(context, specification.getFreshPagesToArchive().keySet());
        context.getFreshPagesArchived().addAll(specification.getFreshPagesToArchive().keySet());
        context.getArchivePagesResulted().putAll(specification.getFreshPagesToArchive());
    }
}
