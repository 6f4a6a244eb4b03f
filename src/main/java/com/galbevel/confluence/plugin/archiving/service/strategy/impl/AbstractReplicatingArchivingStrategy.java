/*
 * Runs one archiving pass: it makes sure an archive space exists for the fresh space, then hands
 * each fresh page to a subclass for replication, with a hook before and a hook after.
 * executeInternal gets the archive space through findOrCreateArchiveSpace and stores it on the
 * shared context. It stops the whole pass if no space can be found or created. Subclasses supply
 * three abstract hooks, called in a fixed order: beforePageReplication once, replicatePage once
 * per page key, then afterPageReplication once. Progress goes to the tracker after each page
 * finishes.
 */
package com.galbevel.confluence.plugin.archiving.service.strategy.impl;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.fugue.Option;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.PageArchiving;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionContext;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionSpecification;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.PageReplicator;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.SpaceReplicator;
import com.galbevel.confluence.plugin.archiving.service.support.ContentTraversalHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SpaceHelper;
import com.galbevel.confluence.plugin.archiving.service.task.progress.ProgressTracker;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Abstract archive strategy that replicates pages.
 */
public abstract class AbstractReplicatingArchivingStrategy extends AbstractArchivingStrategy {
    
    private static Logger log = Logger.getLogger(AbstractReplicatingArchivingStrategy.class);
    
    /**
     * Used only to look up an existing archive space; the archive key and name come from static
     * SpaceHelper calls.
     */
    private SpaceHelper spaceHelper;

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
    public AbstractReplicatingArchivingStrategy(final SpaceManager spaceManager,
            final PageManager pageManager, final ContentTraversalHelper contentTraversalHelper,
            final PageReplicator pageReplicator, final SpaceReplicator spaceReplicator,
            final SpaceHelper spaceHelper, final ProgressTracker progressTracker) {
        super(spaceManager, pageManager, contentTraversalHelper, pageReplicator, spaceReplicator,
                progressTracker);
        this.spaceHelper = spaceHelper;
    }

    @Override
    public void executeInternal(final ContentArchivingExecutionSpecification specification,
            final ContentArchivingExecutionContext context) {
        final Option<Space> archiveSpace = findOrCreateArchiveSpace(
                context, specification.getSpace(), specification.getConfiguration());
        // When empty, the error is recorded on the context and the method returns, so no hook runs
        // and no progress total is set.
        if (archiveSpace.isEmpty()) {
            logError(context, String.format("Failed to find the archive space for <%s>",
                    specification.getSpace().getKey()));
            return;
        }
        // Stored before any hook runs so subclasses can read the archive space from the context.
        context.setArchiveSpace(archiveSpace.get());
        log.debug(String.format("Archive space found: <%s>", archiveSpace.get().getKey()));
        
        beforePageReplication(specification, context);
        
        final Map<Page, PageArchiving> freshPagesToArchive = specification.getFreshPagesToArchive();
        // The total is the number of map keys. With 3 pages the count becomes 1, 2, then 3, each
        // set only after replicatePage returns, so it counts completed pages.
        progressTracker.setTotalObjects(freshPagesToArchive.size());
        
        int index = 0;
        // Pages are visited in the map's own key order; this loop does no sorting.
        for (final Page freshPageToArchive : freshPagesToArchive.keySet()) {
            replicatePage(context, freshPageToArchive, freshPagesToArchive, archiveSpace.get());
            progressTracker.setCurrentCount(++index);
        }
        
        afterPageReplication(specification, context);
    }
    
    private Option<Space> findOrCreateArchiveSpace(final ContentArchivingExecutionContext context,
            final Space freshSpace, final ContentArchivingConfiguration configuration) {
        // Derived before the lookup so the same key can appear in the log and error messages and
        // be passed to the replicator when a space must be created.
        final String archiveSpaceKey = SpaceHelper.getArchiveSpaceKeyBySpaceKey(freshSpace.getKey());
        Space archiveSpace = spaceHelper.findArchiveSpaceByFreshSpace(freshSpace.getKey());
        
        if (archiveSpace == null) {
            log.info(String.format("Creating archive space <%s> (for <%s>)",
                    archiveSpaceKey, freshSpace.getKey()));
            
            final String archiveSpaceName = SpaceHelper
                    .getArchiveSpaceNameBySpaceName(freshSpace.getName());
            
            try {
                // The new space is built from the fresh space key plus the derived archive key and
                // name.
                archiveSpace = spaceReplicator.replicate(freshSpace.getKey(), archiveSpaceKey,
                        archiveSpaceName);
            } catch (final ThreadDeath t) {
                // a stopped task passes on, to end the task
                throw t;
            } catch (final Throwable t) {
                // Any failure other than ThreadDeath is recorded on the context and becomes an
                // empty Option, which executeInternal treats as fatal for the pass.
                logError(context, String.format("Failed to create archive space <%s> (for <%s>)",
                        archiveSpaceKey, freshSpace.getKey()));
                return Option.none();
            }
        }
        
        // Applies to both found and newly created spaces. It is skipped when isArchived already
        // reports true, so a space that is already hidden is left alone.
        if (configuration.isArchiveSpaceHidden() && !archiveSpace.isArchived()) {
            // Also update existing archive space if "hidden" config flag was changed
            spaceReplicator.hide(archiveSpace);
        }
        
        return Option.some(archiveSpace);
    }
    
    protected abstract void beforePageReplication(
            ContentArchivingExecutionSpecification specification,
            ContentArchivingExecutionContext context);
    
    /**
     * Called once per key of freshPagesToArchive and also given the whole map, so an
     * implementation can see which other pages belong to the same pass.
     */
    protected abstract void replicatePage(ContentArchivingExecutionContext context,
            Page freshPageToArchive, Map<Page, PageArchiving> freshPagesToArchive,
            Space archiveSpace);
    
    /**
     * Runs only after every page has gone through replicatePage, so it can act on results gathered
     * in the context.
     */
    protected abstract void afterPageReplication(
            ContentArchivingExecutionSpecification specification,
            ContentArchivingExecutionContext context);
}
