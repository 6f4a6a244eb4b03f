/*
 * Rebuilds a content event index for each selected space. One step runs on every space the base
 * class hands it, calls the indexer with the page-view initialization type and start date given at
 * construction, and then records that this space's index build is done. Progress is always counted
 * in pages, across all spaces together.
 */
package com.galbevel.confluence.plugin.archiving.service.task;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.fugue.Option;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.galbevel.confluence.plugin.archiving.model.type.PageViewInitializationType;
import com.galbevel.confluence.plugin.archiving.service.ContentArchivingManager;
import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentEventIndexer;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleActorHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleStatusHelper;
import com.galbevel.confluence.plugin.archiving.service.support.PluginHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SpaceHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SqlHelper;
import com.galbevel.confluence.plugin.archiving.service.task.base.AbstractQualityStatsRelatedLongRunningTask;
import com.galbevel.confluence.plugin.archiving.service.task.base.LongRunningTaskStep;
import com.galbevel.confluence.plugin.archiving.service.task.progress.ProgressTracker;
import com.galbevel.confluence.plugin.archiving.service.task.progress.SmartProgressMeter;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ContentEventIndexerLongRunningTask extends AbstractQualityStatsRelatedLongRunningTask
{

    /**
     * Does the indexing and records finished builds, once per space.
     */
    private ContentEventIndexer contentEventIndexer;

    /**
     * Passed unchanged, together with pageViewInitialDate, to every index call in this run.
     */
    private PageViewInitializationType pageViewInitializationType;

    private Date pageViewInitialDate;

    public ContentEventIndexerLongRunningTask(PageManager pageManager, SpaceManager spaceManager,
                                              TransactionTemplate transactionTemplate,
                                              ContentLifecycleLongRunningTaskManager contentLifecycleLongRunningTaskManager,
                                              ContentArchivingManager contentArchivingManager,
                                              ContentLifecycleActorHelper contentLifecycleActorHelper,
                                              ContentLifecycleStatusHelper contentLifecycleStatusHelper,
                                              ContentLifecycleLongRunningTaskResultManager contentLifecycleLongRunningTaskResultManager,
                                              PluginHelper pluginHelper,
                                              SpaceHelper spaceHelper,
                                              SqlHelper sqlHelper, Option<Space> space, String nodeName,
                                              ContentEventIndexer contentEventIndexer,
                                              PageViewInitializationType pageViewInitializationType,
                                              Date pageViewInitialDate)
    {
        super(pageManager, spaceManager, transactionTemplate, contentLifecycleLongRunningTaskManager,
              contentArchivingManager, contentLifecycleActorHelper, contentLifecycleStatusHelper,
              contentLifecycleLongRunningTaskResultManager, pluginHelper, spaceHelper, sqlHelper, space, nodeName);

        this.contentEventIndexer = contentEventIndexer;
        this.pageViewInitializationType = pageViewInitializationType;
        this.pageViewInitialDate = pageViewInitialDate;
    }

    @Override
    public String getName()
    {
        return "Content Event Indexing";
    }

    @Override
    protected String getStartStatusHtml()
    {
        return "Indexing content events...";
    }

    @Override
    protected SmartProgressMeter createProgressMeter()
    {
        // The two %s placeholders are the current and total page counts, which suits
        // beforeExecution always choosing page granularity.
        return new SmartProgressMeter("Indexing content events (%s of %s pages)...", getCompletedStatusHtml());
    }

    @Override
    public String getCompletedStatusHtml()
    {
        return "Content event indexing completed.";
    }

    @Override
    protected String getErrorStatusHtml(Exception cause)
    {
        return "Failed to index content events. Please check your log files: " + cause.getMessage();
    }

    @Override
    protected String getErrorLogText()
    {
        return "Failed to index content events";
    }

    @Override
    protected void beforeExecution(List<Space> allSpacesToProcess, int totalNumberOfPages)
    {
        // Unlike the archiving task, page granularity is used even for many spaces. For example,
        // three spaces with 200 pages in total give "n of 200 pages".
        progressTrackerGranularity = ProgressTrackerGranularity.PAGE;
        getClusterWideProgressTracker().setTotalObjects(totalNumberOfPages);
    }

    @Override
    protected List<? extends LongRunningTaskStep> getSteps()
    {
        return Collections.singletonList(step);
    }

    private LongRunningTaskStep step = new LongRunningTaskStep()
    {
        @Override
        public String getName()
        {
            return "Content Event Indexing";
        }

        @Override
        public boolean shouldBeExecuted(Space space)
        {
            // There is no configuration check, so the step runs on every space it is given.
            return true;
        }

        @Override
        public void execute(Space space, int totalSpaceCount, int spaceIndex, ProgressTracker progressTracker)
        {
            // Receives the progress tracker it was given, so the indexer's page updates count
            // toward the page total set in beforeExecution.
            contentEventIndexer.index(space, pageViewInitializationType, pageViewInitialDate, progressTracker);

            // record the completed index build for this space
            contentEventIndexer.saveIndexBuild(space);
        }
    };

}
