/*
 * Computes content quality statistics per space as a single-step long-running task. The base task
 * drives processing through getSteps, and the step's shouldBeExecuted returns true, so no space is
 * filtered out here. For a space with content-event index data, the step takes four counts and
 * saves them through the stats manager: pages in the space, expired pages, pages not viewed, and
 * pages in the matching archive space. A space without index data is skipped with a warning, and
 * nothing is saved for it. The remaining overrides supply the status, progress and error texts
 * that the base task shows.
 */
package com.galbevel.confluence.plugin.archiving.service.task;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.fugue.Option;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.galbevel.confluence.plugin.archiving.service.ContentArchivingManager;
import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentEventDataProvider;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentQualityStatsManager;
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
import java.util.List;

import org.apache.log4j.Logger;

public class ContentQualityAnalyzerLongRunningTask extends AbstractQualityStatsRelatedLongRunningTask {
    private static final Logger log = Logger.getLogger(ContentQualityAnalyzerLongRunningTask.class);

    private ContentEventDataProvider contentEventDataProvider;
    private ContentQualityStatsManager contentQualityStatsManager;

    public ContentQualityAnalyzerLongRunningTask(PageManager pageManager, SpaceManager spaceManager, TransactionTemplate transactionTemplate,
                                                 ContentLifecycleLongRunningTaskManager contentLifecycleLongRunningTaskManager, ContentArchivingManager contentArchivingManager,
                                                 ContentLifecycleActorHelper contentLifecycleActorHelper, ContentLifecycleStatusHelper contentLifecycleStatusHelper,
                                                 ContentLifecycleLongRunningTaskResultManager contentLifecycleLongRunningTaskResultManager,
                                                 PluginHelper pluginHelper, SpaceHelper spaceHelper, SqlHelper sqlHelper,
                                                 Option<Space> space, String nodeName,
                                                 ContentEventDataProvider contentEventDataProvider, ContentQualityStatsManager contentQualityStatsManager) {

        super(pageManager, spaceManager, transactionTemplate,
                contentLifecycleLongRunningTaskManager, contentArchivingManager,
                contentLifecycleActorHelper, contentLifecycleStatusHelper, contentLifecycleLongRunningTaskResultManager,
                pluginHelper, spaceHelper, sqlHelper,
                space, nodeName);

        this.contentEventDataProvider = contentEventDataProvider;
        this.contentQualityStatsManager = contentQualityStatsManager;
    }

    @Override
    public String getName() {
        return "Content Quality Analysis";
    }

    @Override
    protected String getStartStatusHtml() {
        return "Analyzing content quality...";
    }

    @Override
    protected SmartProgressMeter createProgressMeter() {
        // The template carries two %s placeholders, so the meter has to supply two values when it
        // formats the running status; the completed text is handed over as well.
        return new SmartProgressMeter("Analyzing content quality (%s of %s spaces)...", getCompletedStatusHtml());
    }

    @Override
    public String getCompletedStatusHtml() {
        return "Content quality analysis completed.";
    }

    @Override
    protected String getErrorStatusHtml(Exception cause) {
        // String concatenation turns a null exception message into the text "null", so this never
        // fails on a message-less exception.
        return "Failed to analyze content quality. Please check your log files: " + cause.getMessage();
    }

    @Override
    protected String getErrorLogText() {
        return "Failed to analyze content quality";
    }

    /**
     * Left empty because the step needs no setup; the space list and page total the base passes in
     * are ignored.
     */
    @Override
    protected void beforeExecution(List<Space> allSpacesToProcess, int totalNumberOfPages) {
    }

    @Override
    protected List<? extends LongRunningTaskStep> getSteps() {
        // The same step instance is returned on every call, wrapped in an immutable one-element
        // list.
        return Collections.singletonList(step);
    }

    /**
     * The anonymous step reads the outer task's fields only when execute runs, so it works with
     * the values the constructor assigned.
     */
    private LongRunningTaskStep step = new LongRunningTaskStep() {
        @Override
        public String getName() {
            return "Content Quality Analysis";
        }

        @Override
        public boolean shouldBeExecuted(Space space) {
            return true;
        }

        @Override
        public void execute(Space space, int totalSpaceCount, int spaceIndex, ProgressTracker progressTracker) {
            // The expired and not-viewed counts depend on indexed event data, so only indexed
            // spaces produce statistics.
            if (contentEventDataProvider.isIndexed(space)) {
                log.debug(String.format("Calculating content quality stats for <%s>", space.getKey()));

                // Resolved by the fresh space's key; a null result means the space has no archive
                // counterpart.
                Space archiveSpace = spaceHelper.findArchiveSpaceByFreshSpace(space.getKey());

                int numberOfPages = countPages(space);
                // Only the key set size of the returned map is used, so a map holding 3 pages
                // gives 3.
                int numberOfExpiredPages = contentArchivingManager.findExpiredPages(space).keySet().size();
                int numberOfNotViewedPages = contentArchivingManager.findNotViewedPages(space).keySet().size();
                // When no archive space exists, the archived count is 0 and no null space is
                // passed to countPages.
                int numberOfArchivedPages = (archiveSpace != null) ? countPages(archiveSpace) : 0;

                // The four counts are saved together in a single call, keyed by the fresh space.
                contentQualityStatsManager.saveContentQualityStats(space, numberOfPages,
                        numberOfExpiredPages, numberOfNotViewedPages, numberOfArchivedPages);
            } else {
                log.warn(String.format("Space <%s> has never been indexed, please run the content event indexing before calculating quality statistics on this space", space.getKey()));
            }
        }
    };
}
