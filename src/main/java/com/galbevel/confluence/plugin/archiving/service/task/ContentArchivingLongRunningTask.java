/*
 * Runs one archiving pass over a set of spaces, doing up to three jobs per space: archiving pages,
 * finding pages nobody has viewed, and finding expired pages. getSpacesToExecuteOn picks the
 * spaces. beforeExecution creates the accumulator fields and chooses whether progress counts pages
 * or spaces. Each step checks the space's resolved configuration and, if enabled, adds its
 * findings to those shared fields. afterExecution then turns the collected data into capped events
 * and notification emails, logs the totals and stores one combined result under the task id. The
 * fields are null until beforeExecution runs, so both the steps and afterExecution depend on it
 * running first.
 */
package com.galbevel.confluence.plugin.archiving.service.task;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.fugue.Option;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.collect.ImmutableList;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingStats;
import com.galbevel.confluence.plugin.archiving.model.ContentExpirationStats;
import com.galbevel.confluence.plugin.archiving.model.ContentUpdate;
import com.galbevel.confluence.plugin.archiving.model.ContentView;
import com.galbevel.confluence.plugin.archiving.model.ContentViewStats;
import com.galbevel.confluence.plugin.archiving.service.ContentArchivingManager;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.persistence.SystemSettingsManager;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionContext;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionResult;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleActorHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleStatusHelper;
import com.galbevel.confluence.plugin.archiving.service.support.PluginHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SpaceHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SqlHelper;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.DataReducer;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightPage;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightPageArchiving;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightSpace;
import com.galbevel.confluence.plugin.archiving.service.task.base.AbstractSpaceOrientedLongRunningTask;
import com.galbevel.confluence.plugin.archiving.service.task.base.LongRunningTaskStep;
import com.galbevel.confluence.plugin.archiving.service.task.progress.NoOpProgressTracker;
import com.galbevel.confluence.plugin.archiving.service.task.progress.ProgressTracker;
import com.galbevel.confluence.plugin.archiving.service.task.progress.SmartProgressMeter;
import com.galbevel.confluence.plugin.archiving.service.task.result.AggregatedContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.service.task.result.ContentArchivingLongRunningTaskResult;
import com.galbevel.confluence.plugin.archiving.util.limited.LimitedList;
import com.galbevel.confluence.plugin.archiving.util.limited.LimitedMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ContentArchivingLongRunningTask extends AbstractSpaceOrientedLongRunningTask
{

    private static Logger log = Logger.getLogger(ContentArchivingLongRunningTask.class);

    /**
     * Resolves each space's effective configuration by space key. The step gates use it, and
     * afterExecution uses it to build the aggregated configuration.
     */
    private ContentArchivingConfigurationManager contentArchivingConfigurationManager;

    /**
     * Collects the archiving context of every space that was archived in this run.
     * doPostArchivingActions reads it to create events and emails.
     */
    private ContentArchivingExecutionResult pageArchivingResult;

    /**
     * Counts spaces, not-viewed pages and sent emails. Steps add to it per space, and
     * doPostViewTrackingActions adds the email count before it goes into the stored result.
     */
    private ContentViewStats pageViewStats;

    /**
     * Holds not-viewed pages per space in light form, filled by viewTrackingStep. LinkedHashMap
     * keeps spaces in the order the step visited them, so capping and emails follow that order.
     */
    private Map<LightSpace, Map<LightPage, ContentView>> spacesToNotViewedPages;

    private ContentExpirationStats pageExpirationStats;

    /**
     * Holds expired pages per space in light form, filled by expirationTrackingStep. It feeds both
     * the expiration events and the expiration emails.
     */
    private Map<LightSpace, Map<LightPage, ContentUpdate>> spacesToExpiredPages;

    public ContentArchivingLongRunningTask(PageManager pageManager, SpaceManager spaceManager,
                                           TransactionTemplate transactionTemplate,
                                           ContentLifecycleLongRunningTaskManager contentLifecycleLongRunningTaskManager,
                                           ContentArchivingManager contentArchivingManager,
                                           ContentLifecycleActorHelper contentLifecycleActorHelper,
                                           ContentLifecycleStatusHelper contentLifecycleStatusHelper,
                                           ContentLifecycleLongRunningTaskResultManager contentLifecycleLongRunningTaskResultManager,
                                           PluginHelper pluginHelper,
                                           SpaceHelper spaceHelper,
                                           SqlHelper sqlHelper, Option<Space> space, String nodeName,
                                           ContentArchivingConfigurationManager contentArchivingConfigurationManager)
    {
        // The base class keeps the shared services and the optional single space. The fields used
        // below, such as contentArchivingManager, space, progressTrackerGranularity and
        // contentLifecycleLongRunningTaskResultManager, are inherited from it.
        super(pageManager, spaceManager, transactionTemplate, contentLifecycleLongRunningTaskManager,
              contentArchivingManager, contentLifecycleActorHelper, contentLifecycleStatusHelper,
              contentLifecycleLongRunningTaskResultManager, pluginHelper, spaceHelper, sqlHelper, space, nodeName);

        this.contentArchivingConfigurationManager = contentArchivingConfigurationManager;
    }

    @Override
    public String getName()
    {
        return "Content Archiving";
    }

    @Override
    protected String getStartStatusHtml()
    {
        return "Archiving content...";
    }

    @Override
    protected SmartProgressMeter createProgressMeter()
    {
        return new SmartProgressMeter("Archiving content...", getCompletedStatusHtml());
    }

    @Override
    public String getCompletedStatusHtml()
    {
        return "Content archiving completed.";
    }

    @Override
    protected String getErrorStatusHtml(Exception cause)
    {
        return "Failed to archive content. Please check your log files: " + cause.getMessage();
    }

    @Override
    protected String getErrorLogText()
    {
        return "Failed to archive content";
    }

    @Override
    protected List<Space> getSpacesToExecuteOn()
    {
        // A LinkedHashSet removes spaces that show up in more than one of the three lookups and
        // keeps first-seen order. For example, a space with archiving and view tracking both
        // enabled is listed once, at its archiving position.
        Set<Space> allSpaces = new LinkedHashSet<Space>();
        if (!isSpaceScoped())
        {
            // all spaces with any kind of content archiving enabled
            allSpaces.addAll(contentArchivingManager.findScheduledArchivingEnabledSpaces());
            allSpaces.addAll(contentArchivingManager.findScheduledPageViewTrackedSpaces());
            allSpaces.addAll(contentArchivingManager.findScheduledPageExpirationTrackedSpaces());
        }
        else
        {
            // In the space-scoped case, only the task's own space is checked against each of the
            // three features.
            Space currentSpace = space.get();

            Option<Space> archivingEnabledSpace = contentArchivingManager.findSpaceByKeyIfArchivingEnabled(currentSpace);
            // An Option's iterator yields zero or one element. A feature that is off for this
            // space therefore adds nothing, and if all three match, the set still holds the space
            // once.
            allSpaces.addAll(ImmutableList.copyOf(archivingEnabledSpace.iterator()));

            Option<Space> viewTrackedSpace = contentArchivingManager.findSpaceByKeyIfPageViewTracked(currentSpace);
            allSpaces.addAll(ImmutableList.copyOf(viewTrackedSpace.iterator()));

            Option<Space> expirationTrackedSpace =
                contentArchivingManager.findSpaceByKeyIfPageExpirationTracked(currentSpace);
            allSpaces.addAll(ImmutableList.copyOf(expirationTrackedSpace.iterator()));
        }

        // Returns a plain list copy. It is empty when no space has any of the three features
        // enabled.
        return new ArrayList<Space>(allSpaces);
    }

    @Override
    protected void beforeExecution(List<Space> allSpacesToProcess, int totalNumberOfPages)
    {
        // Fresh accumulators are created on every run, so results from an earlier execution of
        // this task object are not carried over. The maps are presized to the space count because
        // each step puts one entry per space it runs on.
        pageArchivingResult = new ContentArchivingExecutionResult();

        pageViewStats = new ContentViewStats();
        spacesToNotViewedPages = new LinkedHashMap<LightSpace, Map<LightPage, ContentView>>(allSpacesToProcess.size());

        pageExpirationStats = new ContentExpirationStats();
        spacesToExpiredPages = new LinkedHashMap<LightSpace, Map<LightPage, ContentUpdate>>(allSpacesToProcess.size());

        // The progress unit depends on the space count. With one space of 500 pages, the total is
        // 500 and the message reads "n of 500 pages". With three spaces, the total is 3 and it
        // reads "n of 3 spaces", whatever their page counts.
        if (allSpacesToProcess.size() == 1)
        {
            // Only a single space is being processed, so progress is tracked page by page.
            getClusterWideProgressTracker().setTotalObjects(totalNumberOfPages);
            getClusterWideProgressTracker().setInProgressMessage("Archiving content (%s of %s pages)...");

            // pageArchivingStep reads this granularity to decide whether to pass the real progress
            // tracker on to archiveSpace.
            progressTrackerGranularity = ProgressTrackerGranularity.PAGE;
        }
        else
        {
            // Multiple spaces are being processed, so progress is tracked space by space.
            getClusterWideProgressTracker().setTotalObjects(allSpacesToProcess.size());
            getClusterWideProgressTracker().setInProgressMessage("Archiving content (%s of %s spaces)...");

            progressTrackerGranularity = ProgressTrackerGranularity.SPACE;
        }
    }

    @Override
    protected List<? extends LongRunningTaskStep> getSteps()
    {
        // The steps are listed as archiving, then view tracking, then expiration tracking. Each
        // one decides per space, through shouldBeExecuted, whether it applies.
        return Arrays.asList(pageArchivingStep, viewTrackingStep, expirationTrackingStep);
    }

    private LongRunningTaskStep pageArchivingStep = new LongRunningTaskStep()
    {
        @Override
        public String getName()
        {
            return "Page Archiving";
        }

        @Override
        public boolean shouldBeExecuted(Space space)
        {
            // The configuration is resolved again for every step and every space. It is resolved
            // once more for the aggregate in afterExecution.
            ContentArchivingConfiguration config =
                contentArchivingConfigurationManager.findResolvedConfiguration(space.getKey());

            return config.isPageArchivingOfAnyTypeEnabled();
        }

        @Override
        public void execute(Space space, int totalSpaceCount, int spaceIndex, ProgressTracker progressTracker)
        {
            // Only at page granularity does archiveSpace get the real tracker, so its per-page
            // updates match a total counted in pages. At space granularity a NoOpProgressTracker
            // throws those updates away, so page counts are never reported against a total counted
            // in spaces.
            ProgressTracker archivingProgressTracker =
                progressTrackerGranularity == ProgressTrackerGranularity.PAGE ? progressTracker : new NoOpProgressTracker();
            ContentArchivingExecutionContext context = contentArchivingManager.archiveSpace(space, archivingProgressTracker);
            // Contexts from all archived spaces build up in a single result, which is only used
            // once every space has been handled.
            pageArchivingResult.addExecutionContext(context);
        }
    };

    private LongRunningTaskStep viewTrackingStep = new LongRunningTaskStep()
    {
        @Override
        public String getName()
        {
            return "View Tracking";
        }

        @Override
        public boolean shouldBeExecuted(Space space)
        {
            ContentArchivingConfiguration config =
                contentArchivingConfigurationManager.findResolvedConfiguration(space.getKey());

            return config.isPageViewTrackingOfAnyTypeEnabled();
        }

        @Override
        public void execute(Space space, int totalSpaceCount, int spaceIndex, ProgressTracker progressTracker)
        {
            // Keys are full Page objects here. They are reduced to LightPage before being stored,
            // so the heavy objects are not kept for the rest of the run.
            Map<Page, ContentView> notViewedPages = contentArchivingManager.findNotViewedPages(space);

            // Counts the spaces this step ran on.
            pageViewStats.setSpaces(pageViewStats.getSpaces() + 1);
            // Records the not-viewed count under the space key. The total logged later comes from
            // these per-space counts.
            pageViewStats.addNotViewedPagesForSpace(space.getKey(), notViewedPages.size());

            // LightSpace.fromSpace creates the map key. The capping in doPostViewTrackingActions
            // then limits both the number of spaces and the number of pages per space taken from
            // this map.
            spacesToNotViewedPages.put(LightSpace.fromSpace(space), DataReducer.lightenPageKeyedMap(notViewedPages));
        }
    };

    private LongRunningTaskStep expirationTrackingStep = new LongRunningTaskStep()
    {
        @Override
        public String getName()
        {
            return "Expiration Tracking";
        }

        @Override
        public boolean shouldBeExecuted(Space space)
        {
            ContentArchivingConfiguration config =
                contentArchivingConfigurationManager.findResolvedConfiguration(space.getKey());

            return config.isPageExpirationTrackingOfAnyTypeEnabled();
        }

        @Override
        public void execute(Space space, int totalSpaceCount, int spaceIndex, ProgressTracker progressTracker)
        {
            Map<Page, ContentUpdate> expiredPages = contentArchivingManager.findExpiredPages(space);

            // Adds one for each space this step actually ran on. This can be lower than the number
            // of spaces processed when expiration tracking is off for some of them.
            pageExpirationStats.setSpaces(pageExpirationStats.getSpaces() + 1);
            pageExpirationStats.addExpiredPagesForSpace(space.getKey(), expiredPages.size());

            // Each space's expired pages are stored once in light form and read twice later: once
            // for events and once for emails.
            spacesToExpiredPages.put(LightSpace.fromSpace(space), DataReducer.lightenPageKeyedMap(expiredPages));
        }
    };

    @Override
    protected void afterExecution(List<Space> allSpacesProcessed)
    {
        // Archiving returns its own stats. The view and expiration actions instead add their email
        // counts into pageViewStats and pageExpirationStats in place, so all three must run before
        // those objects are passed to the result below.
        ContentArchivingStats contentArchivingStats = doPostArchivingActions();
        doPostViewTrackingActions();
        doPostExpirationTrackingActions();

        // Starts from a configuration with everything disabled and merges each processed space's
        // resolved configuration into it, one space at a time.
        AggregatedContentArchivingConfiguration config = AggregatedContentArchivingConfiguration.allDisabled();
        for (Space space : allSpacesProcessed)
        {
            config.merge(contentArchivingConfigurationManager.findResolvedConfiguration(space.getKey()));
        }

        // Stores the run's outcome under this task's id: the processed spaces in light form, the
        // merged configuration and the three stats objects.
        contentLifecycleLongRunningTaskResultManager.putResult(getTaskId(),
                                                               new ContentArchivingLongRunningTaskResult(LightSpace.fromSpaces(allSpacesProcessed), config,
                                                                                                         contentArchivingStats, pageViewStats,
                                                                                                         pageExpirationStats));
    }

    /**
     * Creates the archiving events and sends out the archiving emails.
     */
    private ContentArchivingStats doPostArchivingActions()
    {
        // create our structure of archived pages which are used to create event entities and send out the emails
        log.debug(String.format("Creating archiving events for %d spaces", pageArchivingResult.getFreshSpaces().size()));
        // The archived and skipped maps are each reduced twice. Here they are flattened to lists
        // of page ids using the event limits. Further down they are cut to page maps using the
        // separate notification limits.
        LimitedMap<LightSpace, LimitedList<Long>> limitedSpacesToArchivedPageIds = DataReducer.limitFlattenSpaceKeyedPageKeyedMap(
            pageArchivingResult.getArchivePagesByFreshSpace(), SystemSettingsManager.getEventsMaxSpaces(), SystemSettingsManager.getEventsMaxPagesPerSpace());
        LimitedMap<LightSpace, LimitedList<Long>> limitedSpacesToSkippedPageIds =
            DataReducer.limitFlattenSpaceKeyedPageKeyedMap(pageArchivingResult.getSkippedPagesByFreshSpace(),
                                                    SystemSettingsManager.getEventsMaxSpaces(),
                                                    SystemSettingsManager.getEventsMaxPagesPerSpace());

        // create the archiving events (spaces and archived / skipped pages)
        contentArchivingManager.createArchivingEvents(pageArchivingResult.getFreshSpaces(), limitedSpacesToArchivedPageIds,
                                                      limitedSpacesToSkippedPageIds);

        // Both the events and the emails cover only the spaces in getFreshSpaces, as held by the
        // archiving result.
        log.debug(String.format("Enqueuing notification emails for %d spaces", pageArchivingResult.getFreshSpaces().size()));
        // Email data keeps the LightPageArchiving detail for each page, not just ids. It is capped
        // by the notification space and page-per-space settings.
        LimitedMap<LightSpace, LimitedMap<LightPage, LightPageArchiving>> limitedArchivedPages = DataReducer.limitSpaceKeyedPageKeyedMap(pageArchivingResult.getArchivePagesByFreshSpace(),
                                                                                                                       SystemSettingsManager.getNotificationsMaxSpaces(),
                                                                                                                       SystemSettingsManager.getNotificationsMaxPagesPerSpace());
        // Skipped pages are capped on the same notification limits as archived pages.
        LimitedMap<LightSpace, LimitedMap<LightPage, LightPageArchiving>> limitedSkippedPages =
            DataReducer.limitSpaceKeyedPageKeyedMap(pageArchivingResult.getSkippedPagesByFreshSpace(),
                                                    SystemSettingsManager.getNotificationsMaxSpaces(),
                                                    SystemSettingsManager.getNotificationsMaxPagesPerSpace());

        // and send the notification emails
        ContentArchivingStats contentArchivingStats =
            contentArchivingManager.sendArchivedPagesNotificationEmails(pageArchivingResult, limitedArchivedPages, limitedSkippedPages);

        // Every figure in the summary comes from the stats that
        // sendArchivedPagesNotificationEmails returned, not from counts made inside this task.
        log.info(String.format("Page archiving done: %d spaces scanned", contentArchivingStats.getSpaces()));
        log.info(String.format("    %d pages were copied / moved", contentArchivingStats.getPagesCreatedOrSynched()));
        log.info(String.format("        %d pages were newly created / moved", contentArchivingStats.getPagesCreated()));
        log.info(String.format("        %d pages were updated to the current version", contentArchivingStats.getPagesSynched()));
        log.info(String.format("        %d parent pages were newly created / moved", contentArchivingStats.getParentsCreated()));
        log.info(String.format("        %d parent pages were updated to the current version", contentArchivingStats.getParentsSynched()));
        log.info(String.format("    %d pages were trashed", contentArchivingStats.getPagesTrashed()));
        log.info(String.format("    %d pages were skipped", contentArchivingStats.getPagesSkipped()));
        log.info(String.format("    %d mails were sent", contentArchivingStats.getEmailsSent()));
        // The hint is added only when there are errors. No errors prints "0 errors"; two errors
        // print "2 errors (check the log!)".
        log.info(String.format("    %d errors%s", contentArchivingStats.getErrors().size(),
                               contentArchivingStats.getErrors().isEmpty() ? "" : " (check the log!)"));

        return contentArchivingStats;
    }

    /**
     * Sends out the not-viewed emails.
     */
    private void doPostViewTrackingActions()
    {
        // The space count logged here is taken before capping, so it can be higher than the number
        // of spaces that actually get emails.
        log.debug(String.format("Enqueuing view notification emails for %d spaces", spacesToNotViewedPages.size()));

        // Caps the collected not-viewed pages to the notification limits before any email is
        // built.
        LimitedMap<LightSpace, LimitedMap<LightPage, ContentView>> limitedSpacesToNotViewedPages = DataReducer.limitSpaceKeyedPageKeyedMap(spacesToNotViewedPages,
                                                                                                                      SystemSettingsManager.getNotificationsMaxSpaces(),
                                                                                                                      SystemSettingsManager.getNotificationsMaxPagesPerSpace());

        // The manager reports how many emails it sent, and that number is added into the view
        // stats.
        int emailsSent = contentArchivingManager.sendNotViewedPagesNotificationEmails(limitedSpacesToNotViewedPages);
        pageViewStats.addEmailsSent(emailsSent);

        // The spaces scanned figure counts only spaces where view tracking ran, as counted in
        // viewTrackingStep.
        log.info(String.format("Page view tracking done: %d spaces scanned", pageViewStats.getSpaces()));
        log.info(String.format("    %d not-viewed pages found", pageViewStats.getNotViewedPages()));
        log.info(String.format("    %d mails were sent", pageViewStats.getEmailsSent()));
    }

    /**
     * Creates the expiration events and sends out the expiration emails.
     */
    private void doPostExpirationTrackingActions()
    {
        // Expiration uses the same two-pass reduction as archiving: event limits for the id lists,
        // notification limits for the email maps.
        log.debug(String.format("Creating page expiration events for %d spaces", spacesToExpiredPages.size()));
        LimitedMap<LightSpace, LimitedList<Long>> limitedSpacesToExpiredPageIds = DataReducer.limitFlattenSpaceKeyedPageKeyedMap(spacesToExpiredPages,
                                                                                                                    SystemSettingsManager.getEventsMaxSpaces(),
                                                                                                                    SystemSettingsManager.getEventsMaxPagesPerSpace());
        // Events are created before emails, from id lists capped by the event limits.
        contentArchivingManager.createExpirationEvents(limitedSpacesToExpiredPageIds);

        log.debug(String.format("Enqueuing page expiration notification emails for %d spaces", spacesToExpiredPages.size()));
        // The same expired-page map is reduced again, this time keeping the ContentUpdate for each
        // page for the emails.
        LimitedMap<LightSpace, LimitedMap<LightPage, ContentUpdate>> limitedSpacesToExpiredPages =
            DataReducer.limitSpaceKeyedPageKeyedMap(spacesToExpiredPages,
                                                    SystemSettingsManager.getNotificationsMaxSpaces(),
                                                    SystemSettingsManager.getNotificationsMaxPagesPerSpace());

        // The returned count of sent emails is added into the expiration stats, which
        // afterExecution then stores in the result.
        int emailsSent = contentArchivingManager.sendExpiredPagesNotificationEmails(limitedSpacesToExpiredPages);
        pageExpirationStats.addEmailsSent(emailsSent);

        // Each figure here comes from pageExpirationStats, built up across all the spaces the step
        // ran on.
        log.info(String.format("Page expiration done: %d spaces scanned", pageExpirationStats.getSpaces()));
        log.info(String.format("    %d expired pages found", pageExpirationStats.getExpiredPages()));
        log.info(String.format("    %d mails were sent", pageExpirationStats.getEmailsSent()));
    }

}
