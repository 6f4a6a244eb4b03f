/*
 * Decides, for each space, which pages have gone unviewed, have expired or are due for archiving,
 * runs the configured archiving strategy on them, records events and sends notification emails.
 * Each lookup first loads the space's resolved configuration, then gathers candidate pages by age
 * through the event data provider and by label through the traversal helper, and finally drops
 * pages labeled noarchive or noarchive-single. archiveSpace splits the candidates into pages to
 * archive and pages skipped for lack of a reason. It builds a strategy from the configured type
 * and runs it through the archiving actor helper, collecting the results in an execution context.
 * Other methods turn reduced space and page maps into events and emails, or pick the spaces whose
 * configuration enables each kind of tracking.
 */
package com.galbevel.confluence.plugin.archiving.service;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.fugue.Option;
import com.atlassian.fugue.Pair;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingEvent;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingStats;
import com.galbevel.confluence.plugin.archiving.model.ContentUpdate;
import com.galbevel.confluence.plugin.archiving.model.ContentView;
import com.galbevel.confluence.plugin.archiving.model.PageArchiving;
import com.galbevel.confluence.plugin.archiving.model.base.SpaceAndPageCountingStats;
import com.galbevel.confluence.plugin.archiving.model.type.ArchivingEventType;
import com.galbevel.confluence.plugin.archiving.model.type.ContentArchivingStrategyType;
import com.galbevel.confluence.plugin.archiving.model.type.LifecycleNotificationReason;
import com.galbevel.confluence.plugin.archiving.model.type.NotificationEmailTemplateType;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;
import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentEventDataProvider;
import com.galbevel.confluence.plugin.archiving.service.exception.ArchivingActorException;
import com.galbevel.confluence.plugin.archiving.service.exception.ArchivingActorInvalidException;
import com.galbevel.confluence.plugin.archiving.service.exception.ArchivingActorNotFoundException;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingEventManager;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionContext;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionResult;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingExecutionSpecification;
import com.galbevel.confluence.plugin.archiving.service.strategy.ContentArchivingStrategy;
import com.galbevel.confluence.plugin.archiving.service.strategy.impl.CopyAndTrashArchivingStrategy;
import com.galbevel.confluence.plugin.archiving.service.strategy.impl.MoveArchivingStrategy;
import com.galbevel.confluence.plugin.archiving.service.strategy.impl.TrashArchivingStrategy;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.PageReplicator;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.SpaceReplicator;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleActorHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleNotificationHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentTraversalHelper;
import com.galbevel.confluence.plugin.archiving.service.support.PluginHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SpaceHelper;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.DataAnonymizer;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightPage;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightPageArchiving;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightSpace;
import com.galbevel.confluence.plugin.archiving.service.task.progress.ProgressTracker;
import com.galbevel.confluence.plugin.archiving.util.BooleanSettingExtractor;
import com.galbevel.confluence.plugin.archiving.util.CommaSeparatedStringListSettingExtractor;
import com.galbevel.confluence.plugin.archiving.util.GlobalFreshSpacePredicate;
import com.galbevel.confluence.plugin.archiving.util.SpaceByNameComparator;
import com.galbevel.confluence.plugin.archiving.util.limited.LimitedList;
import com.galbevel.confluence.plugin.archiving.util.limited.LimitedMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Executes archiving logic.
 **/
public class ContentArchivingManager {
    /**
     * One static logger serves every instance and the static helpers. Counts and progress go out
     * at debug level, and full mapping dumps at trace level.
     */
    private static Logger log = Logger.getLogger(ContentArchivingManager.class);

    /**
     * These collaborators are injected through the setters below and shared by every call; the
     * class holds no other state. A method that reaches a collaborator that was never set fails
     * with a NullPointerException, because nothing here checks for null.
     */
    private PageManager pageManager;
    private SpaceManager spaceManager;
    private ContentArchivingConfigurationManager contentArchivingConfigurationManager;
    private ContentArchivingEventManager contentArchivingEventManager;
    private ContentLifecycleActorHelper contentLifecycleActorHelper;
    private ContentLifecycleNotificationHelper contentLifecycleNotificationHelper;
    private ContentTraversalHelper contentTraversalHelper;
    private ContentEventDataProvider contentEventDataProvider;
    /**
     * The two replicators and the space helper are protected, so subclasses and classes in this
     * package can reach them. Here they are only handed on to the strategies built in
     * createContentArchivingStrategy.
     */
    protected PageReplicator pageReplicator;
    protected SpaceHelper spaceHelper;
    protected SpaceReplicator spaceReplicator;

    /**
     * Setter injection: every setter should be called before any lookup, archiving or email method
     * runs.
     */
    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setContentArchivingConfigurationManager(ContentArchivingConfigurationManager contentArchivingConfigurationManager) {
        this.contentArchivingConfigurationManager = contentArchivingConfigurationManager;
    }

    public void setContentArchivingEventManager(ContentArchivingEventManager contentArchivingEventManager) {
        this.contentArchivingEventManager = contentArchivingEventManager;
    }

    public void setContentLifecycleActorHelper(ContentLifecycleActorHelper contentLifecycleActorHelper) {
        this.contentLifecycleActorHelper = contentLifecycleActorHelper;
    }

    public void setContentLifecycleNotificationHelper(ContentLifecycleNotificationHelper contentLifecycleNotificationHelper) {
        this.contentLifecycleNotificationHelper = contentLifecycleNotificationHelper;
    }

    public void setContentTraversalHelper(ContentTraversalHelper contentTraversalHelper) {
        this.contentTraversalHelper = contentTraversalHelper;
    }

    public void setContentEventDataProvider(ContentEventDataProvider contentEventDataProvider) {
        this.contentEventDataProvider = contentEventDataProvider;
    }

    public void setPageReplicator(PageReplicator pageReplicator) {
        this.pageReplicator = pageReplicator;
    }

    public void setSpaceHelper(SpaceHelper spaceHelper) {
        this.spaceHelper = spaceHelper;
    }

    public void setSpaceReplicator(SpaceReplicator spaceReplicator) {
        this.spaceReplicator = spaceReplicator;
    }

    /**
     * Returns tracked pages whose latest view is older than the configured view alert age, each
     * paired with that view. The result is empty when by-age view tracking is off for the space.
     */
    public Map<Page, ContentView> findNotViewedPages(Space space) {
        ContentArchivingConfiguration config = contentArchivingConfigurationManager.findResolvedConfiguration(space.getKey());

        // Only the by-age switch is checked here, so a space whose view tracking is enabled only
        // in some other way still gets an empty result.
        if (config.isPageViewTrackingByAgeEnabled()) {
            // Converts days to milliseconds; for example, 30 days gives 2,592,000,000 ms. MILLIS_PER_DAY
            // is a long, so the product stays in long arithmetic. In int arithmetic any age above 24
            // days would overflow.
            long viewAlertAge = config.getPageViewAlertAge() * DateUtils.MILLIS_PER_DAY;
            // Pages labeled noarchive or noarchive-single are already excluded inside
            // findPagesViewedEarlierThan, so no filtering is needed afterwards.
            Map<Page, ContentView> notViewedPages = findPagesViewedEarlierThan(space, viewAlertAge);

            log.debug(notViewedPages.size() + " not-viewed pages found in <" + space.getKey() + ">");

            return notViewedPages;
        } else {
            // Collections.emptyMap is immutable, so a caller that tries to add to the result of a
            // disabled space gets an UnsupportedOperationException.
            return Collections.emptyMap();
        }
    }

    /**
     * Finds the lifecycle-tracked pages which were last viewed earlier than the specified age.
     *
     * @param space Space 'space' to explore for finding pages
     * @param age Time in milliseconds after which pages should be tracked
     * @return Pages and last views
     */
    private Map<Page, ContentView> findPagesViewedEarlierThan(Space space, long age) {
        // The candidate set already excludes the noarchive pages, so the provider only looks up
        // views for pages that may be tracked. The provider's map is then trimmed in place by
        // ModelUtils.removeNullValues, so it must be mutable, and entries whose view is null never
        // reach the caller.
        Set<Page> pages = findLifecycleTrackedPages(space);

        // Finds the latest view for the pages
        Map<Page, ContentView> events = contentEventDataProvider.findPageViewEventsOlderThan(pages, age);

        // Remove nulls
        ModelUtils.removeNullValues(events);

        return events;
    }

    /**
     * Works out who to notify for each space from the reduced space-to-page map, then sends one
     * batch of emails with the NON_VIEWED_PAGES template and returns how many were sent. The
     * identity function is used because the keys are already the pages to report, so no mapping to
     * other pages is needed.
     */
    public int sendNotViewedPagesNotificationEmails(LimitedMap<LightSpace, LimitedMap<LightPage, ContentView>> spacesToNotViewedPages) {
        // The five flag extractors and the supervisor-list extractor are passed by position. Their
        // order (author, last modifier, space admins, space creator, supervisors, then the
        // supervisor names) must match the parameter order of findAddressees, or recipients get
        // mixed up.
        Map<LifecycleNotificationReason, Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>>> reasonsToAddresseesToSpacesToPages = contentLifecycleNotificationHelper.findAddressees(
                spacesToNotViewedPages,
                Functions.identity(),
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifyAuthorOnPageView();
                    }
                },
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifyLastModifierOnPageView();
                    }
                },
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifySpaceAdminsOnPageView();
                    }
                },
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifySpaceCreatorOnPageView();
                    }
                },
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifySupervisorsOnPageView();
                    }
                },
                new CommaSeparatedStringListSettingExtractor() {
                    @Override
                    public List<String> apply(ContentArchivingConfiguration config) {
                        // The comma-separated supervisor setting is split into names by the
                        // extractor's inherited toList helper.
                        return toList(config.getSupervisorsOnPageView());
                    }
                }
        );

        // Addressees are resolved from the original map, but the template receives only the
        // anonymized copy under the key spacesToNotViewedPages. Renaming that key would break any
        // template that reads it.
        int emailsSent = contentLifecycleNotificationHelper.sendEmails(
                reasonsToAddresseesToSpacesToPages,
                NotificationEmailTemplateType.NON_VIEWED_PAGES,
                ImmutableMap.of(
                        "spacesToNotViewedPages",
                        DataAnonymizer.anonymizeSpaceKeyedPageKeyedMap(spacesToNotViewedPages)
                )
        );

        return emailsSent;
    }

    /**
     * Finds expired pages due to being last updated earlier than the specified age or by label.
     */
    public Map<Page, ContentUpdate> findExpiredPages(Space space) {
        // Pages count as expired by age (last update older than the configured expiration alert
        // age), by expire-yymmdd style labels, or both. The result maps each page to the update
        // that explains why it expired.
        ContentArchivingConfiguration config = contentArchivingConfigurationManager.findResolvedConfiguration(space.getKey());

        // pages are either expired by date or by label
        // check that at least one of these is enabled

        if (!config.isPageExpirationTrackingByAgeEnabled() && !config.isPageExpirationTrackingByLabelEnabled()) {
            // Returns early when neither expiration mode is enabled, so no page lookup happens;
            // the empty map here is immutable.
            return Collections.emptyMap();
        }

        // A mutable map is needed because entries are merged from two sources and then removed.
        Map<Page, ContentUpdate> expiredPages = new HashMap<>();

        if (config.isPageExpirationTrackingByAgeEnabled()) {
            // The day count becomes milliseconds in long arithmetic; for example, 180 days gives
            // 15,552,000,000 ms.
            long expirationAlertAge = config.getPageExpirationAlertAge() * DateUtils.MILLIS_PER_DAY;

            Map<Page, ContentUpdate> ageExpiredPages = findPagesUpdatedEarlierThan(space, expirationAlertAge);

            expiredPages.putAll(ageExpiredPages);
        }

        if (config.isPageExpirationTrackingByLabelEnabled()) {
            // This is applied after the age results, so a page found both ways keeps the label's
            // marked-as-expired record. For example, a page last updated 400 days ago that also
            // carries an expire label ends up with the label's date and labeler, not its last
            // edit. The isEmpty check only skips a putAll that would change nothing.
            Map<Page, ContentUpdate> explicitlyExpiredPages = findExpiredPagesByLabel(space);

            if (!explicitlyExpiredPages.isEmpty()) {
                expiredPages.putAll(explicitlyExpiredPages);
            }
        }

        // The age results already exclude noarchive pages through findLifecycleTrackedPages, but
        // the label results do not, so this pass is what keeps labeled noarchive pages out of the
        // result.
        if (!expiredPages.isEmpty()) {
            // Pages marked by noarchive label should not be expired or archived

            Set<Page> nonLifecycleTrackedPages = findNonLifecycleTrackedPages(space);

            for (Page nonLifecycleTrackedPage : nonLifecycleTrackedPages) {
                expiredPages.remove(nonLifecycleTrackedPage);
            }
        }

        log.debug(expiredPages.size() + " expired pages found in <" + space.getKey() + ">");

        return expiredPages;
    }

    /**
     * Finds the lifecycle-tracked pages which were last updated earlier than the specified age.
     *
     * @param space Space 'space' to explore for finding pages
     * @param age Time in milliseconds after which pages should be tracked
     * @return Pages and last updates
     */
    private Map<Page, ContentUpdate> findPagesUpdatedEarlierThan(Space space, long age) {
        // This is the update-based twin of findPagesViewedEarlierThan. It uses the same
        // noarchive-free candidate set, takes the latest update older than age milliseconds, and
        // trims entries with a null update in place. Called with 0 it returns the latest update
        // for every tracked page that has one.
        Set<Page> pages = findLifecycleTrackedPages(space);

        // Finds the latest update for the pages
        Map<Page, ContentUpdate> events = contentEventDataProvider.findPageUpdateEventsOlderThan(pages, age);

        // Remove nulls
        ModelUtils.removeNullValues(events);

        return events;
    }

    /*
     * Finds expired pages via 'expire-yymmdd' and 'expire-single-yymmdd' labels.
     */
    Map<Page, ContentUpdate> findExpiredPagesByLabel(Space space) {
        // Each page is paired with a marked-as-expired update built from the date in its label and
        // the name of whoever applied it. The helper receives the single prefix, the plain prefix
        // and a description string.
        Map<Page, ContentUpdate> expiredPages = new HashMap<>();

        // Find pages with "expire-yymmdd" or "expire-single-yymmdd" labelling
        SortedMap<Date, Map<Page, String>> pagesLabeledWithExpireYymmdd = contentTraversalHelper.findPagesLabeledWithYymmdd(
                space,
                "expire-single-",
                "expire-",
                "expire-on-date-style labels"
        );

        // Dates are visited in the sorted map's key order, and each date maps pages to the labeler
        // name.
        for (Date date : pagesLabeledWithExpireYymmdd.keySet()) {
            Map<Page, String> pagesOnDate = pagesLabeledWithExpireYymmdd.get(date);

            for (Page page : pagesOnDate.keySet()) {
                // When a page carries several expire labels, only the entry met first in that key
                // order is kept, and later dates for the same page are ignored.
                if (!expiredPages.containsKey(page)) {
                    String labelerName = pagesOnDate.get(page);

                    expiredPages.put(page, ContentUpdate.newMarkedAsExpired(labelerName, date));
                }
            }
        }

        return expiredPages;
    }

    /**
     * Finds expired pages with the 'archive-review' label.
     *
     * @param space the space
     * @param expiredPages the expired pages
     * @return the expired pages labeled with archive-review
     */
    public Map<Page, ContentUpdate> findPagesToReview(Space space, Map<Page, ContentUpdate> expiredPages) {
        // The input map is normally the result of findExpiredPages. Only pages that are both
        // expired and labeled archive-review are returned.
        return findExpiredPagesLabeledWith(space, expiredPages, "archive-review");
    }

    /**
     * Finds expired pages with the 'archive-update' label.
     *
     * @param space the space
     * @param expiredPages the expired pages
     * @return the expired pages labeled with archive-update
     */
    public Map<Page, ContentUpdate> findPagesToUpdate(Space space, Map<Page, ContentUpdate> expiredPages) {
        // Same filter as findPagesToReview, with the archive-update label.
        return findExpiredPagesLabeledWith(space, expiredPages, "archive-update");
    }

    /**
     * The labeled set is fetched once and captured by the predicate. The boolean passed to
     * findPagesLabeledWith is false here, as it is for the -single labels elsewhere in this class.
     */
    private Map<Page, ContentUpdate> findExpiredPagesLabeledWith(Space space, Map<Page, ContentUpdate> expiredPages, String labelName) {
        final Set<Page> pagesLabeled = contentTraversalHelper.findPagesLabeledWith(space, labelName, false);

        // Maps.filterKeys returns a live view of expiredPages rather than a copy. Later changes to
        // expiredPages show through it, and putting a key the predicate rejects into the view
        // throws IllegalArgumentException.
        return Maps.filterKeys(expiredPages, new Predicate<Page>() {
            @Override
            public boolean apply(Page page) {
                return pagesLabeled.contains(page);
            }
        });
    }

    /**
     * Creates EXPIRED events for the specified pages.
     *
     * @param spacesToExpiredPageIds Pages observed for the space
     */
    public void createExpirationEvents(LimitedMap<LightSpace, LimitedList<Long>> spacesToExpiredPageIds) {
        // Create an EXPIRED event for logging and tracking
        for (LightSpace space : spacesToExpiredPageIds.keySet()) {
            // Each space gets exactly one EXPIRED event, stored on its own through createEvents.
            // Each event is stamped with a fresh Date, so spaces processed later in the loop carry
            // slightly later timestamps.
            List<ContentArchivingEvent> events = new ArrayList<>();

            // The list comes straight from the map for a key taken from the map's own key set, so
            // it is expected to be present here.
            LimitedList<Long> expiredPageIds = spacesToExpiredPageIds.get(space);

            // The page ids are copied into a HashSet, so duplicate ids in the list collapse into
            // one. The event also stores the list's remaining count next to the ids it holds.
            if (!expiredPageIds.isEmpty()) {
                // The fourth constructor argument is left null for expiration events, as it is for
                // the other events created in this class.
                events.add(new ContentArchivingEvent(
                        space.getKey(),
                        new Date(),
                        ArchivingEventType.EXPIRED,
                        null,
                        new HashSet<>(expiredPageIds),
                        expiredPageIds.getRemainingCount()
                ));
            } else {
                // For statistics, track an event in case zero pages were found

                events.add(new ContentArchivingEvent(
                        space.getKey(),
                        new Date(),
                        ArchivingEventType.EXPIRED,
                        null,
                        Collections.<Long>emptySet(),
                        0
                ));
            }

            // Remember the latest events
            contentArchivingEventManager.createEvents(events);
        }
    }

    /**
     * @param space the space
     * @param expiredPageIds expired pages
     * @return ids of the pages updated since the previous EXPIRED event, keyed by update date and updater name
     */
    private SetMultimap<Pair<Date, String>, Long> findPageUpdatesSincePreviousEvent(Space space, Set<Long> expiredPageIds) {
        SetMultimap<Pair<Date, String>, Long> multimap = LinkedHashMultimap.create();

        Option<ContentArchivingEvent> previousExpiredEventOption = contentArchivingEventManager.getLatestEventOfType(space, ArchivingEventType.EXPIRED);

        if (previousExpiredEventOption.isDefined()) {
            ContentArchivingEvent event = previousExpiredEventOption.get();

            Set<Long> previouslyExpiredPageIds = event.getPageIds();

            // Page Ids that were previously expired but no longer are are updated

            Set<Long> updatedPageIds = Sets.difference(previouslyExpiredPageIds, expiredPageIds);

            log.debug(String.format("%d updated pages found in <%s>", updatedPageIds.size(), space.getKey()));

            if (!updatedPageIds.isEmpty()) {
                Map<Page, ContentUpdate> pagesAndLastUpdates = findPagesUpdatedEarlierThan(space, 0L);

                for (Long updatedPageId : updatedPageIds) {
                    Page updatedPage = pageManager.getPage(updatedPageId);

                    if (updatedPage != null) {
                        ContentUpdate contentUpdate = pagesAndLastUpdates.get(updatedPage);

                        if (contentUpdate != null) {
                            if (contentUpdate.getUpdateDate().after(event.getDate())) {
                                multimap.put(
                                        Pair.pair(
                                                contentUpdate.getUpdateDate(),
                                                StringUtils.defaultString(contentUpdate.getUpdaterName(), "Anonymous")
                                        ),
                                        updatedPage.getId()
                                );

                                log.trace(String.format("Update on <%s>: '%s'", updatedPage.getTitle(), contentUpdate.getUpdateAction()));
                            }
                        } else {
                            // Not found?
                            log.warn(String.format("Last update was not found for <%s>", updatedPage.getTitle()));
                        }
                    }
                }
            }
        }

        return multimap;
    }

    /**
     * Sends emails to page supervisors based on the processed expired page data and the configuration of the concerned spaces.
     *
     * @param spacesToExpiredPages Expired pages with the last update record
     * @return Number of emails sent
     */
    public int sendExpiredPagesNotificationEmails(LimitedMap<LightSpace, LimitedMap<LightPage, ContentUpdate>> spacesToExpiredPages) {
        // Mirrors the not-viewed email flow with the page-expiration flags and supervisor list.
        // Functions.<LightPage>identity() gives the type explicitly because the map keys are
        // already the pages to report.
        Map<LifecycleNotificationReason, Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>>> reasonsToAddresseesToSpacesToPages = contentLifecycleNotificationHelper.findAddressees(
                spacesToExpiredPages,
                Functions.<LightPage>identity(),
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifyAuthorOnPageExpiration();
                    }
                },
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifyLastModifierOnPageExpiration();
                    }
                },
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifySpaceAdminsOnPageExpiration();
                    }
                },
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifySpaceCreatorOnPageExpiration();
                    }
                },
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifySupervisorsOnPageExpiration();
                    }
                },
                new CommaSeparatedStringListSettingExtractor() {
                    @Override
                    public List<String> apply(ContentArchivingConfiguration config) {
                        return toList(config.getSupervisorsOnPageExpiration());
                    }
                }
        );

        // Emails use the EXPIRED_PAGES template, and the template reads the anonymized map under
        // the key spacesToExpiredPages. The return value is the count reported by sendEmails.
        int emailsSent = contentLifecycleNotificationHelper.sendEmails(
                reasonsToAddresseesToSpacesToPages,
                NotificationEmailTemplateType.EXPIRED_PAGES,
                ImmutableMap.of(
                        "spacesToExpiredPages",
                        DataAnonymizer.anonymizeSpaceKeyedPageKeyedMap(spacesToExpiredPages)
                )
        );

        return emailsSent;
    }

    /**
     * Finds pages to archive (both based on age and label) and performs archiving using the specified strategy.
     *
     * @param space the space
     * @param progressTracker the progress tracker for this task
     * @return the result of the archiving execution in the space
     */
    public ContentArchivingExecutionContext archiveSpace(Space space, final ProgressTracker progressTracker) {
        // Configuration

        final ContentArchivingConfiguration config = contentArchivingConfigurationManager.findResolvedConfiguration(space.getKey());

        // Find pages to archive (both based on age and on page labels)

        Map<Page, PageArchiving> freshPagesProcessed = findPagesToArchive(space.getKey(), config);

        // Pages the label lookup marked as skipped (an archiving reason was required but none was
        // found) are separated here, so they never reach the strategy.
        Pair<Map<Page, PageArchiving>, Map<Page, PageArchiving>> split = splitProcessedPagesToArchivedAndSkipped(freshPagesProcessed);

        // This map is final because the anonymous function passed to the actor helper captures it.
        final Map<Page, PageArchiving> freshPagesToArchive = split.left();
        Map<Page, PageArchiving> freshPagesSkipped = split.right();

        log.debug(String.format("%d pages found to archive (%d to skip) in <%s>", freshPagesToArchive.size(), freshPagesSkipped.size(), space.getKey()));

        // The context collects all results for the space: skipped pages, archived pages and
        // errors. It is returned on every path, including the failure paths below.
        final ContentArchivingExecutionContext context = new ContentArchivingExecutionContext(space);

        // Skipped pages are recorded before any archiving, so they still appear in the result when
        // there is nothing to archive or archiving fails.
        context.addFreshPagesSkipped(freshPagesSkipped);

        // Perform archiving when there are any pages to archive
        // Make sure there is an archiving actor available

        if (!freshPagesToArchive.isEmpty()) {
            // The actor helper and the strategy run only when at least one page is left to
            // archive. A space with no archivable pages returns the context holding just its
            // skipped pages.
            try {
                // The function runs through the actor helper, which supplies the space it passes
                // in. The specification is built from that inner space, not the outer parameter.
                // The strategy is created inside the function, so it is only built once an actor
                // is in place.
                contentLifecycleActorHelper.withArchivingActor(space, new Function<Space, Void>() {
                    @Override
                    public Void apply(@Nullable Space spaceInternal) {
                        // Determine processor based on configuration

                        ContentArchivingStrategy strategy = createContentArchivingStrategy(config.getArchivingStrategyType(), progressTracker);

                        // Context (for storing execution results)

                        ContentArchivingExecutionSpecification specification = createContentArchivingExecutionSpecification(strategy, config, spaceInternal, freshPagesToArchive);

                        // The strategy writes its results into the shared context, which the catch
                        // branches below return as is, possibly partly filled.
                        executeArchiving(strategy, specification, context);

                        return null;
                    }
                });
            } catch (ArchivingActorNotFoundException ex) {
                log.warn(String.format("Failed to find any actor for <%s>", space.getKey()));
                // Each actor failure is logged and the context is returned without further work,
                // so the archived-count check below is skipped.
                return context;
            } catch (ArchivingActorInvalidException ex) {
                log.warn(String.format("Actor <%s> selected for <%s> is not available (deleted, disabled or permissions removed), skipping archiving", ex.getActor(), space.getKey()));
                return context;
            } catch (ArchivingActorException ex) {
                log.warn(String.format("Failed to authenticate actor <%s> for <%s>, skipping archiving", ex.getActor(), space.getKey()));
                return context;
            } catch (ThreadDeath ex) {
                // a stopped task passes on, to end the task
                throw ex;
            } catch (Throwable ex) {
                // catch all unexpected exceptions (transaction, NPEs etc.)

                log.warn(String.format("Failed to execute archiving on <%s>, skipping", space.getKey()), ex);
                // Any other failure, whether a runtime exception or an error, is logged with its
                // stack trace and swallowed, so one failing space does not stop the caller from
                // moving on. ThreadDeath is caught in the clause above first, because this clause
                // would otherwise absorb it.
                return context;
            }
        }

        // Reached only when no exception escaped. When there was nothing to archive both sizes are
        // zero, so no warning is logged. For example, 8 archived out of 10 candidates logs a
        // warning with 8 and 10.
        if (context.getFreshPagesArchived().size() != freshPagesToArchive.size()) {
            log.warn(String.format("Only %d of the %d pages were successfully archived in <%s>", context.getFreshPagesArchived().size(), freshPagesToArchive.size(), space.getKey()));
        }

        // Return the aggregated results map

        return context;
    }

    /**
     * Builds the full set of pages to archive by merging view-age, update-age and label results,
     * then drops noarchive pages. Entries marked skipped stay in the map, and archiveSpace
     * separates them later.
     */
    Map<Page, PageArchiving> findPagesToArchive(String spaceKey, ContentArchivingConfiguration configuration) {
        // The space is looked up again by key, so a caller's Space object is not reused here.
        final Space space = spaceManager.getSpace(spaceKey);

        // pages to archive by view-age
        Map<Page, ContentView> pagesToArchiveByViewAge = findPagesToArchiveByViewAge(space, configuration);

        // pages to archive by age
        Map<Page, ContentUpdate> pagesToArchiveByAge = findPagesToArchiveByAge(space, configuration);

        // find archivable pages by combining the pages to archive by view-age and by age
        Map<Page, PageArchiving> pagesToArchive = combinePagesToArchive(pagesToArchiveByViewAge, pagesToArchiveByAge, configuration);

        // The merged map is a fresh HashMap from combinePagesToArchive, so adding label results
        // below is allowed.
        log.debug(String.format("%d archivable pages found after combining %d by-view-age and %d by-age pages", pagesToArchive.size(), pagesToArchiveByViewAge.size(), pagesToArchiveByAge.size()));

        // The label results are applied last, so a page found by age and by label ends up with the
        // label's PageArchiving, including its labeler, reason and skipped flag.
        if (configuration.isPageArchivingByLabelEnabled()) {
            // find pages in the space that have a label for archiving
            Map<Page, PageArchiving> pagesByLabel = findPagesToArchiveByLabel(space, configuration.isArchivingReasonRequired());

            pagesToArchive.putAll(pagesByLabel);

            log.debug(String.format("%d archivable pages found after adding %d by-label pages", pagesToArchive.size(), pagesByLabel.size()));
        }

        // Pages labeled with noarchive must not be archived

        if (!pagesToArchive.isEmpty()) {
            // As in findExpiredPages, the age-based results already exclude noarchive pages, but
            // the label results do not, so this removal is what protects labeled noarchive pages.
            Set<Page> nonLifecycleTrackedPages = findNonLifecycleTrackedPages(space);

            // Removing through keySet() removes the matching entries from the map itself.
            pagesToArchive.keySet().removeAll(nonLifecycleTrackedPages);

            log.debug(String.format("%d archivable pages found after removing %d non-lifecycle-tracked pages", pagesToArchive.size(), nonLifecycleTrackedPages.size()));
        }

        return pagesToArchive;
    }

    /**
     * @param space the space
     * @param configuration config used to determine age of pages to archive
     * @return previously not-viewed pages (by view-age)
     */
    private Map<Page, ContentView> findPagesToArchiveByViewAge(Space space, ContentArchivingConfiguration configuration) {
        // The empty HashMap is returned when view-age archiving is off, which
        // combinePagesToArchive relies on for its AND rule.
        Map<Page, ContentView> notViewedPages = new HashMap<>();

        // Find pages not viewed for long enough to be archived (only if enabled)

        if (configuration.isPageArchivingByViewAgeEnabled()) {
            // The archiving view age is a separate setting from the notification view age used by
            // findNotViewedPages.
            long archivingViewAge = configuration.getPageArchivingViewAge() * DateUtils.MILLIS_PER_DAY;

            notViewedPages.putAll(findPagesViewedEarlierThan(space, archivingViewAge));
        }

        return notViewedPages;
    }

    /**
     * @param space the space
     * @param configuration config used to determine age of pages to archive
     * @return old pages (by page-update)
     */
    private Map<Page, ContentUpdate> findPagesToArchiveByAge(Space space, ContentArchivingConfiguration configuration) {
        // The empty HashMap is returned when update-age archiving is off.
        Map<Page, ContentUpdate> notUpdatedPages = new HashMap<>();

        // Search for pages old enough to be archived (only if enabled)

        if (configuration.isPageArchivingByAgeEnabled()) {
            // Uses the archiving age, not the expiration alert age, so a page can be reported as
            // expired long before it is archived.
            long archivingAge = configuration.getPageArchivingAge() * DateUtils.MILLIS_PER_DAY;

            notUpdatedPages.putAll(findPagesUpdatedEarlierThan(space, archivingAge));
        }

        return notUpdatedPages;
    }

    /**
     * Combines expired pages and not-viewed pages as pages to archive given the configuration options.
     *
     * @param notViewedPages not-viewed pages (by view-age)
     * @param expiredPages old pages (by page-update)
     * @param configuration config used to determine which pages should be archived
     * @return map of pages that are meant to be archived
     */
    private Map<Page, PageArchiving> combinePagesToArchive(final Map<Page, ContentView> notViewedPages, final Map<Page, ContentUpdate> expiredPages, final ContentArchivingConfiguration configuration) {
        // Create local copies of the input maps for further processing

        Map<Page, ContentView> notViewedPagesCopy = new HashMap<>(notViewedPages);
        // Copies are made because retainOnlyIntersectingKeys may change the maps it is given, and
        // the caller's maps must stay unchanged.
        Map<Page, ContentUpdate> expiredPagesCopy = new HashMap<>(expiredPages);

        // When archiving rules "AND" expired and not-viewed pages need to be intersected but not when one of the options is disabled

        if (configuration.isPageArchivingByViewAgeEnabled() && configuration.isPageArchivingOperatorAnd() && configuration.isPageArchivingByAgeEnabled()) {
            // keep only the pages present in both maps
            ModelUtils.retainOnlyIntersectingKeys(notViewedPagesCopy, expiredPagesCopy);
        }

        // The AND branch runs only when both modes are enabled. If one were disabled its map would
        // be empty, and intersecting with it would drop every page, so a disabled mode leaves the
        // other mode's pages to combine as OR. The initial capacity is the sum of both sizes,
        // which is enough for the OR case without resizing.
        Map<Page, PageArchiving> pagesToArchive = new HashMap<>(notViewedPagesCopy.size() + expiredPagesCopy.size());

        // NotViewed

        putNotViewedPages(pagesToArchive, notViewedPagesCopy, configuration);

        // Expired

        putNotUpdatedPages(pagesToArchive, expiredPagesCopy, configuration);

        return pagesToArchive;
    }

    /**
     * Not-viewed pages are put in first, so when a page is also not updated, putNotUpdatedPages
     * overwrites its entry. For example, with a view age of 90 and an update age of 365, a page in
     * both maps ends up with the reason "not updated for 365+ days".
     */
    private static void putNotViewedPages(Map<Page, PageArchiving> pagesToArchive, Map<Page, ContentView> notViewedPages, ContentArchivingConfiguration configuration) {
        for (Page page : notViewedPages.keySet()) {
            pagesToArchive.put(
                    page,
                    createPageArchivingForNotViewedPage(page, configuration)
            );
        }
    }

    /**
     * Runs after putNotViewedPages, so its reason wins for any page found in both maps.
     */
    private static void putNotUpdatedPages(Map<Page, PageArchiving> pagesToArchive, Map<Page, ContentUpdate> notUpdatedPages, ContentArchivingConfiguration configuration) {
        for (Page page : notUpdatedPages.keySet()) {
            pagesToArchive.put(
                    page,
                    createPageArchivingForNotUpdatedPage(page, configuration)
            );
        }
    }

    /**
     * Age-based entries have no labeler or reason and are never skipped, so they always reach the
     * strategy. The reason text uses the configured day count, for example "not viewed for 90+
     * days".
     */
    private static PageArchiving createPageArchivingForNotViewedPage(Page page, ContentArchivingConfiguration configuration) {
        return new PageArchiving(page, String.format("not viewed for %d+ days", configuration.getPageArchivingViewAge()), null, null, false);
    }

    /**
     * Same shape as the not-viewed entry, with the update age, for example "not updated for 365+
     * days".
     */
    private static PageArchiving createPageArchivingForNotUpdatedPage(Page page, ContentArchivingConfiguration configuration) {
        return new PageArchiving(page, String.format("not updated for %d+ days", configuration.getPageArchivingAge()), null, null, false);
    }

    /**
     * @param space the space
     * @return pages labeled with 'archive', 'archive-single', 'archive-yymmdd' or 'archive-single-yymmdd'
     */
    Map<Page, PageArchiving> findPagesToArchiveByLabel(Space space, boolean archivingReasonRequired) {
        // Find pages with "archive-yymmdd" or "archive-single-yymmdd" labelling

        SortedMap<Date, Map<Page, String>> pagesLabeledWithArchiveYymmddRaw = contentTraversalHelper.findPagesLabeledWithYymmdd(
                space,
                "archive-single-",
                "archive-",
                "archive-on-date-style labels"
        );

        // The date-grouped label results are flattened into one page-to-labeler map, keeping the
        // entry met first in the sorted map's key order when a page has several archive dates.
        Map<Page, String> pagesLabeledWithArchiveYymmdd = new HashMap<>();

        for (Date date : pagesLabeledWithArchiveYymmddRaw.keySet()) {
            Map<Page, String> pagesOnDate = pagesLabeledWithArchiveYymmddRaw.get(date);

            for (Page page : pagesOnDate.keySet()) {
                if (!pagesLabeledWithArchiveYymmdd.containsKey(page)) {
                    pagesLabeledWithArchiveYymmdd.put(page, pagesOnDate.get(page));
                }
            }
        }

        // Find pages with "archive" labelling

        Map<Page, String> pagesLabeledWithArchive = findPagesLabeledForArchiving(space);

        // Combine

        Map<Page, PageArchiving> pagesToArchive = new HashMap<>(pagesLabeledWithArchiveYymmdd.size() + pagesLabeledWithArchive.size());

        // The two groups are added in order, so a page with both a dated label and a plain archive
        // or archive-single label keeps the plain-label entry with its "labeled with archive"
        // action.
        pagesToArchive.putAll(enrichArchivablePages(pagesLabeledWithArchiveYymmdd, "labeled with archive-yy/mm/dd", archivingReasonRequired));
        pagesToArchive.putAll(enrichArchivablePages(pagesLabeledWithArchive, "labeled with archive", archivingReasonRequired));

        return pagesToArchive;
    }

    /**
     * Finds pages in the specified space that are labeled with 'archive' or 'archive-single', along with their labelers.
     *
     * @param space the space
     * @return pages labeled with 'archive' or 'archive-single' mapped to the labeler names
     */
    private Map<Page, String> findPagesLabeledForArchiving(Space space) {
        // A LinkedHashMap keeps insertion order. A page labeled both archive and archive-single
        // keeps the labeler from the archive-single lookup, because that putAll comes second.
        Map<Page, String> pagesLabeledForArchiving = new LinkedHashMap<>();

        // Labelers of pages labeled with 'archive'

        pagesLabeledForArchiving.putAll(contentTraversalHelper.findPagesLabeledWithAndLabelers(space, "archive", true));

        // Labelers of pages labeled with 'archive-single'

        pagesLabeledForArchiving.putAll(contentTraversalHelper.findPagesLabeledWithAndLabelers(space, "archive-single", false));

        // The returned map pairs each labeled page with the labeler name the traversal helper
        // reports for that label.
        return pagesLabeledForArchiving;
    }

    /**
     * Wraps each labeled page in a PageArchiving with the action text and the labeler name in the
     * third position. Pages are marked skipped when a reason is required but the helper returns
     * none.
     */
    private Map<Page, PageArchiving> enrichArchivablePages(Map<Page, String> pagesLabeledWithArchiveOrArchiveYymmdd, String archivingAction, boolean archivingReasonRequired) {
        Map<Page, PageArchiving> pagesToArchive = new HashMap<>();

        for (Page page : pagesLabeledWithArchiveOrArchiveYymmdd.keySet()) {
            // The reason is only looked up when required, so the reason lookup is not run when
            // reasons are optional.
            String reason = archivingReasonRequired ? contentTraversalHelper.getArchivingReason(page) : null;
            // For example, with reasons required and no reason found, the entry becomes (null
            // page, action, labeler, null, skipped = true). archiveSpace then puts it in the
            // skipped map, keyed by the real page.
            boolean skipped = archivingReasonRequired && reason == null;

            // A skipped entry carries a null page, but the map key stays the real page, so later
            // steps still know which page was skipped.
            pagesToArchive.put(
                    page,
                    new PageArchiving(
                            (skipped) ? null : page,
                            archivingAction,
                            pagesLabeledWithArchiveOrArchiveYymmdd.get(page),
                            reason,
                            skipped
                    )
            );
        }

        return pagesToArchive;
    }

    /**
     * Splits one map into two by the skipped flag, without changing the PageArchiving values. For
     * example, {A: not skipped, B: skipped} gives left {A} and right {B}, and the pair's left side
     * is always the set to archive.
     */
    private static Pair<Map<Page, PageArchiving>, Map<Page, PageArchiving>> splitProcessedPagesToArchivedAndSkipped(Map<Page, PageArchiving> pagesProcessed) {
        Map<Page, PageArchiving> pagesArchived = new HashMap<>();
        Map<Page, PageArchiving> pagesSkipped = new HashMap<>();

        for (Map.Entry<Page, PageArchiving> entry : pagesProcessed.entrySet()) {
            if (!entry.getValue().isSkipped()) {
                pagesArchived.put(entry.getKey(), entry.getValue());
            } else {
                pagesSkipped.put(entry.getKey(), entry.getValue());
            }
        }

        return Pair.pair(pagesArchived, pagesSkipped);
    }

    /**
     * Sorting by position is done only when the strategy asks for it for this many pages.
     * Otherwise the caller's map is passed through unchanged.
     */
    private ContentArchivingExecutionSpecification createContentArchivingExecutionSpecification(
            ContentArchivingStrategy strategy,
            ContentArchivingConfiguration config,
            Space space,
            Map<Page, PageArchiving> freshPagesToArchive
    ) {
        // Some archiving strategies require the pages sorted by position

        Map<Page, PageArchiving> sortedFreshPagesToArchive = null;

        final int freshPagesToArchiveCount = freshPagesToArchive.size();

        if (strategy.requiresSortedFreshPages(freshPagesToArchiveCount)) {
            log.debug(String.format("Pre-sorting %d archivable pages for strategy %s", freshPagesToArchiveCount, config.getArchivingStrategyType()));

            long start = System.currentTimeMillis();

            // Map page positions to pages

            sortedFreshPagesToArchive = contentTraversalHelper.sortPageKeyedMapByPosition(space, freshPagesToArchive);

            // Integer division truncates, so 1,999 ms is logged as 1 s and anything under a second
            // as 0 s.
            long durationInSeconds = (System.currentTimeMillis() - start) / 1000;

            log.debug(String.format("%d archivable pages pre-sorted for strategy %s in %ds", freshPagesToArchiveCount, config.getArchivingStrategyType(), durationInSeconds));
        } else {
            // Do not sort when the strategy does not require it

            sortedFreshPagesToArchive = freshPagesToArchive;

            log.debug(String.format("%d archivable pages left unsorted for strategy %s", freshPagesToArchiveCount, config.getArchivingStrategyType()));
        }

        // The specification holds the resolved configuration, the space given by the actor helper,
        // and the pages in the order the strategy will see them.
        return new ContentArchivingExecutionSpecification(config, space, sortedFreshPagesToArchive);
    }

    /**
     * Runs one strategy against one specification, with results written into the given context,
     * and logs timing and a per-strategy breakdown. It is static because it needs no injected
     * collaborators.
     */
    private static void executeArchiving(ContentArchivingStrategy strategy, ContentArchivingExecutionSpecification specification, ContentArchivingExecutionContext context) {
        // Execute

        log.debug(String.format(
                "Executing strategy %s in <%s> (pages: %d)",
                specification.getConfiguration().getArchivingStrategyType(),
                specification.getSpace().getKey(),
                specification.getFreshPagesToArchive().size()
        ));

        // Mute some of the least important messages

        PluginHelper.setLoggingLevel("com.atlassian.confluence.event.MonitorableCallerRunsPolicy", Level.ERROR);
        // The levels of these two named Confluence loggers are set to ERROR through PluginHelper
        // before the strategy runs, and nothing here restores them afterwards.
        PluginHelper.setLoggingLevel("com.atlassian.confluence.plugins.synchrony.service", Level.ERROR);

        // Execute the context-specific strategy

        long start = System.currentTimeMillis();

        // The context passed in is the one archiveSpace returns, so the results recorded during
        // this call reach the caller.
        strategy.execute(specification, context);

        // Whole seconds; the line below divides again for whole minutes, so 125 s is logged as
        // 125s (2m).
        long durationInSeconds = (System.currentTimeMillis() - start) / 1000;

        // Archiving complete

        log.debug(String.format(
                "Strategy %s completed in <%s> %ds (%dm) (pages: %d, errors: %d)",
                specification.getConfiguration().getArchivingStrategyType(),
                specification.getSpace().getKey(),
                durationInSeconds,
                durationInSeconds / 60,
                context.getFreshPagesArchived().size(),
                context.getErrors().size()
        ));

        // Logging results

        if (log.isDebugEnabled()) {
            // Building the stats object is done only when debug is on, so normal runs do not pay
            // for it.
            ContentArchivingStats stats = context.toContentArchivingStats();

            // Only COPY_AND_TRASH and MOVE have a copy or move breakdown. Any other type,
            // including TRASH, only reports trashed pages.
            if (specification.getConfiguration().getArchivingStrategyType() == ContentArchivingStrategyType.COPY_AND_TRASH) {
                log.debug(String.format("    %d pages were copied to the archive space",                     stats.getPagesCreatedOrSynched()));
                log.debug(String.format("        %d pages were newly copied",                                stats.getPagesCreated()));
                log.debug(String.format("        %d pages were updated to the current version",              stats.getPagesSynched()));
                log.debug(String.format("        %d parent pages were newly created",                        stats.getParentsCreated()));
                log.debug(String.format("        %d parent pages were updated to the current version",       stats.getParentsSynched()));

                log.debug(String.format("    %d pages were trashed",                                         stats.getPagesTrashed()));
            } else if (specification.getConfiguration().getArchivingStrategyType() == ContentArchivingStrategyType.MOVE) {
                log.debug(String.format("    %d pages were moved to the archive space",                      stats.getPagesCreatedOrSynched()));
                log.debug(String.format("        %d pages were newly moved",                                 stats.getPagesCreated()));
                log.debug(String.format("        %d pages were moved by overwriting a previous version",     stats.getPagesSynched()));
                log.debug(String.format("        %d parent pages were newly created",                        stats.getParentsCreated()));
                log.debug(String.format("        %d parent pages were updated to the current version",       stats.getParentsSynched()));
            } else {
                log.debug(String.format("    %d pages were trashed",                                         stats.getPagesTrashed()));
            }

            // Skipped pages are reported for every strategy type.
            log.debug(String.format("    %d pages were skipped",                                             stats.getPagesSkipped()));
        }
    }

    /**
     * Maps the configured type to a new strategy instance per call, sharing this manager's
     * collaborators and the task's progress tracker. A null type fails at the switch with a
     * NullPointerException, and a type with no case here falls through to the
     * IllegalArgumentException.
     */
    private ContentArchivingStrategy createContentArchivingStrategy(ContentArchivingStrategyType archivingStrategyType, ProgressTracker progressTracker) {
        switch (archivingStrategyType) {
            case COPY_AND_TRASH:
                return new CopyAndTrashArchivingStrategy(spaceManager, pageManager, contentTraversalHelper, pageReplicator, spaceReplicator, spaceHelper, progressTracker);
            case MOVE:
                return new MoveArchivingStrategy(spaceManager, pageManager, contentTraversalHelper, pageReplicator, spaceReplicator, spaceHelper, progressTracker);
            case TRASH:
                // The trash strategy is the only one built without the space helper.
                return new TrashArchivingStrategy(spaceManager, pageManager, contentTraversalHelper, pageReplicator, spaceReplicator, progressTracker);
        }

        throw new IllegalArgumentException(String.format("Unknown archiving strategy type: %s", archivingStrategyType));
    }

    /**
     * Creates ARCHIVED and SKIPPED events for the specified spaces and pages.
     *
     * @param spaces Space involved in the archiving
     * @param spacesToArchivedPageIds Pages archived for the space
     * @param spacesToSkippedPageIds Pages labeled for archiving for the space
     */
    public void createArchivingEvents(Set<LightSpace> spaces, LimitedMap<LightSpace, LimitedList<Long>> spacesToArchivedPageIds, LimitedMap<LightSpace, LimitedList<Long>> spacesToSkippedPageIds) {
        // One timestamp is shared by all events of this run, unlike createExpirationEvents, which
        // takes a new date per space.
        Date currentDate = new Date();

        // Create an ARCHIVED event for logging and tracking

        for (LightSpace space : spaces) {
            // Both lookups can return null when a map has no entry for a space in the set.
            LimitedList<Long> archivedPageIds = spacesToArchivedPageIds.get(space);
            LimitedList<Long> skippedPageIds = spacesToSkippedPageIds.get(space);

            // A space missing from either map gets no event at all, not even the zero-count one
            // below.
            if (archivedPageIds != null && skippedPageIds != null) {
                // A space with archived pages, skipped pages or both gets one event per non-empty
                // kind. For example, 3 archived and 0 skipped ids give a single ARCHIVED event.
                if (!archivedPageIds.isEmpty() || !skippedPageIds.isEmpty()) {
                    if (!archivedPageIds.isEmpty()) {
                        // The remaining count is clamped to at least 0 with Math.max before it is
                        // stored.
                        contentArchivingEventManager.createEvent(new ContentArchivingEvent(
                                space.getKey(),
                                currentDate,
                                ArchivingEventType.ARCHIVED,
                                null,
                                new HashSet<>(archivedPageIds),
                                Math.max(archivedPageIds.getRemainingCount(), 0)
                        ));
                    }

                    if (!skippedPageIds.isEmpty()) {
                        contentArchivingEventManager.createEvent(new ContentArchivingEvent(
                                space.getKey(),
                                currentDate,
                                ArchivingEventType.SKIPPED,
                                null,
                                new HashSet<>(skippedPageIds),
                                Math.max(skippedPageIds.getRemainingCount(), 0)
                        ));
                    }
                } else {
                    // For statistics, track an event in case zero pages were found

                    contentArchivingEventManager.createEvent(new ContentArchivingEvent(
                            space.getKey(),
                            currentDate,
                            ArchivingEventType.ARCHIVED,
                            null,
                            Collections.<Long>emptySet(),
                            0
                    ));
                }
            }
        }
    }

    /**
     * Sends emails about the archived and skipped pages based on the configuration of the concerned spaces.
     *
     * @param result Archiving execution results
     * @param pagesArchived Archived pages
     * @param pagesSkipped Skipped pages
     * @return Aggregated content archiving statistics
     */
    public ContentArchivingStats sendArchivedPagesNotificationEmails(
            ContentArchivingExecutionResult result,
            LimitedMap<LightSpace, LimitedMap<LightPage, LightPageArchiving>> pagesArchived,
            LimitedMap<LightSpace, LimitedMap<LightPage, LightPageArchiving>> pagesSkipped
    ) {
        // The result supplies two mappings from archive copies back to fresh items, plus counting
        // stats by archive space and by fresh space. Here they are only read and logged, except
        // the page mapping, which translates archived pages for addressee lookup.
        Map<LightSpace, LightSpace> archiveSpacesToFreshSpaces = result.getArchiveSpacesToFreshSpaces();
        Map<LightPage, LightPage> archivePagesToFreshPages = result.getArchivePagesToFreshPages();
        SpaceAndPageCountingStats pageArchivingStats = result.getArchivePageStatsByArchiveSpace();
        SpaceAndPageCountingStats pageSkippingStats = result.getPageSkippingStatsByFreshSpace();

        // The trace guard keeps String.format from rendering whole maps when trace logging is off.
        if (log.isTraceEnabled()) {
            log.trace(String.format("Archive spaces to fresh spaces map: %s", archiveSpacesToFreshSpaces));
            log.trace(String.format("Archive pages to fresh pages map: %s", archivePagesToFreshPages));
            log.trace(String.format("Page archiving stats: %s", pageArchivingStats));
            log.trace(String.format("Page skipping stats: %s", pageSkippingStats));
        }

        // Archiving

        Map<LifecycleNotificationReason, Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>>> addresseesArchived = contentLifecycleNotificationHelper.findAddressees(
                pagesArchived,
                new ArchivePageToFreshPageFunction(archivePagesToFreshPages),
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifyAuthorOnPageArchiving();
                    }
                },
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifyLastModifierOnPageArchiving();
                    }
                },
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifySpaceAdminsOnPageArchiving();
                    }
                },
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifySpaceCreatorOnPageArchiving();
                    }
                },
                new BooleanSettingExtractor() {
                    @Override
                    public Boolean apply(ContentArchivingConfiguration config) {
                        return config.isNotifySupervisorsOnPageArchiving();
                    }
                },
                new CommaSeparatedStringListSettingExtractor() {
                    @Override
                    public List<String> apply(ContentArchivingConfiguration config) {
                        return toList(config.getSupervisorsOnPageArchiving());
                    }
                }
        );

        // Skipping

        Map<LifecycleNotificationReason, Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>>> addresseesSkipped = ContentLifecycleNotificationHelper.extractAddressees(
                pagesSkipped,
                LifecycleNotificationReason.LABELER,
                new Function<LightPageArchiving, String>() {
                    // Skipped-page addressees come straight from each entry's archiver name, all
                    // under the LABELER reason, instead of from configuration flags. The static
                    // extractAddressees is called on the class, not the injected helper.
                    @Nullable
                    @Override
                    public String apply(LightPageArchiving pageArchiving) {
                        return pageArchiving.getArchiverName();
                    }
                }
        );

        // Send Emails

        int emailsSent = contentLifecycleNotificationHelper.sendEmails(
                addresseesArchived,
                NotificationEmailTemplateType.ARCHIVED_PAGES,
                ImmutableMap.of(
                        "pagesArchived",
                        DataAnonymizer.anonymizeSpaceKeyedPageKeyedMap(pagesArchived)
                )
        );

        // The count now covers both the archived-pages batch and the skipped-pages batch.
        emailsSent += contentLifecycleNotificationHelper.sendEmails(
                addresseesSkipped,
                NotificationEmailTemplateType.SKIPPED_PAGES,
                ImmutableMap.of(
                        "pagesSkipped",
                        DataAnonymizer.anonymizeSpaceKeyedPageKeyedMap(pagesSkipped)
                )
        );

        // Aggregate statistics, and register the emails in the statistics

        ContentArchivingStats stats = result.getAggregatedContentArchivingStats();

        // The email total is added to the aggregated stats from the result, and that same stats
        // object is returned.
        stats.addEmailsSent(emailsSent);

        return stats;
    }

    /**
     * Translates an archive page to the fresh page it came from, so findAddressees can look up the
     * authors and modifiers of the original page.
     */
    private static class ArchivePageToFreshPageFunction implements Function<LightPage, LightPage> {
        private Map<LightPage, LightPage> archivePagesToFreshPages;

        public ArchivePageToFreshPageFunction(Map<LightPage, LightPage> archivePagesToFreshPages) {
            this.archivePagesToFreshPages = archivePagesToFreshPages;
        }

        @Nullable
        @Override
        public LightPage apply(@Nullable LightPage archivePage) {
            // containsKey is checked separately from get, so a key mapped to null returns null,
            // while a missing key raises IllegalArgumentException and aborts the whole addressee
            // lookup.
            if (!archivePagesToFreshPages.containsKey(archivePage)) {
                throw new IllegalArgumentException(String.format("Failed to find archive page <%s> in the mapping", archivePage));
            }

            return archivePagesToFreshPages.get(archivePage);
        }
    }

    /**
     * Sends an email about the page to the specified addressees.
     *
     * @param space   Relevant space
     * @param page    Relevant page
     * @param sender  Discussion initiator
     * @param message User message
     * @param addressees   User addressees
     * @return Number of emails sent
     */
    public int sendDiscussedPagesNotificationEmails(LightSpace space, LightPage page, ConfluenceUser sender, String[] addressees, String message) {
        // Builds a one-space, one-page structure in the shape sendEmails expects for the chosen
        // page.
        LimitedMap<LightSpace, LimitedList<LightPage>> spacesToPages = new LimitedMap<>(new HashMap<LightSpace, LimitedList<LightPage>>(), 1);

        // Every addressee entry refers to this same spacesToPages instance.
        spacesToPages.put(space, new LimitedList<>(Collections.singletonList(page), 1));

        final Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>> addresseesToSpacesToPages = new HashMap<>();

        // Addressees are map keys, so a name given twice receives a single email.
        for (String addressee : addressees) {
            addresseesToSpacesToPages.put(addressee, spacesToPages);
        }

        // Every addressee is filed under the RECIPIENT reason. The double-brace initializer
        // creates an anonymous HashMap subclass.
        Map<LifecycleNotificationReason, Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>>> reasonsToAddresseesToSpacesToPages = new HashMap<LifecycleNotificationReason, Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>>>() {{
            put(LifecycleNotificationReason.RECIPIENT, addresseesToSpacesToPages);
        }};

        // The message is HTML-escaped before newlines become <br/>, so user markup is neutralized
        // while the inserted line breaks survive. For example, "a<b\nc" becomes "a&lt;b<br/>c".
        // The sender and page objects go into the template unchanged, not anonymized.
        int emailsSent = contentLifecycleNotificationHelper.sendEmails(
                reasonsToAddresseesToSpacesToPages,
                NotificationEmailTemplateType.DISCUSSED_PAGES,
                ImmutableMap.<String, Object>of(
                        "sender",
                        sender,
                        "page",
                        page,
                        "message",
                        StringEscapeUtils.escapeHtml(message).replace("\n", "<br/>") // for a non-malformed HTML
                )
        );

        return emailsSent;
    }

    /**
     * @return the non-blacklisted global spaces with global runs enabled and page view tracking enabled
     */
    public List<Space> findScheduledPageViewTrackedSpaces() {
        // The three scheduled finders differ only in the configuration predicate and the log
        // messages they pass here.
        return findSpacesIfScheduledAndConfigurationMatches(PageViewTrackingEnabledPredicate.INSTANCE, "<%s> is not page view tracked", "%d page view tracked spaces found");
    }

    /**
     * Unlike the scheduled finders, this single-space check does not test the global-runs flag.
     */
    public Option<Space> findSpaceByKeyIfPageViewTracked(Space space) {
        return findSpaceByKeyIfConfigurationMatches(space, PageViewTrackingEnabledPredicate.INSTANCE, "<%s> is not page view tracked");
    }

    /**
     * @return the non-blacklisted global spaces with global runs enabled and page expiration tracking enabled
     */
    public List<Space> findScheduledPageExpirationTrackedSpaces() {
        return findSpacesIfScheduledAndConfigurationMatches(PageExpirationTrackingEnabledPredicate.INSTANCE, "<%s> is not page expiration tracked", "%d page expiration tracked spaces found");
    }

    public Option<Space> findSpaceByKeyIfPageExpirationTracked(Space space) {
        return findSpaceByKeyIfConfigurationMatches(space, PageExpirationTrackingEnabledPredicate.INSTANCE, "<%s> is not page expiration tracked");
    }

    /**
     * @return the non-blacklisted global spaces with global runs enabled and page archiving enabled
     */
    public List<Space> findScheduledArchivingEnabledSpaces() {
        return findSpacesIfScheduledAndConfigurationMatches(PageArchivingEnabledPredicate.INSTANCE, "<%s> is not page archiving enabled", "%d page archiving enabled spaces found");
    }

    public Option<Space> findSpaceByKeyIfArchivingEnabled(Space space) {
        return findSpaceByKeyIfConfigurationMatches(space, PageArchivingEnabledPredicate.INSTANCE, "<%s> is not page archiving enabled");
    }

    /**
     * Keeps non-blacklisted global fresh spaces whose global runs are enabled and whose
     * configuration passes the predicate. Each space not kept is logged at debug level.
     * notMatchingLogMessage takes the space key, and countLogMessage takes the number kept.
     */
    private List<Space> findSpacesIfScheduledAndConfigurationMatches(Predicate<ContentArchivingConfiguration> configurationPredicate, String notMatchingLogMessage, String countLogMessage) {
        // Sorted by space name

        Set<Space> matchingSpaces = new TreeSet<>(new SpaceByNameComparator());

        // Get spaces and filter globally ignored spaces

        List<Space> spaces = spaceHelper.findNonBlacklistedGlobalFreshSpaces();

        // One resolved configuration is loaded per candidate space.
        for (Space space : spaces) {
            ContentArchivingConfiguration config = contentArchivingConfigurationManager.findResolvedConfiguration(space.getKey());

            // The TreeSet uses the name comparator for both order and equality, so if it returns
            // zero for two spaces, only the first one added is kept.
            if (config.isGlobalRunsEnabled() && configurationPredicate.apply(config)) {
                matchingSpaces.add(space);
            } else {
                log.debug(String.format(notMatchingLogMessage, space.getKey()));
            }
        }

        log.debug(String.format(countLogMessage, matchingSpaces.size()));

        // The copy is a mutable list sorted by space name.
        return new ArrayList<>(matchingSpaces);
    }

    /**
     * Checks a single space against the global fresh space predicate and the given configuration
     * predicate, returning it wrapped in an Option.
     */
    private Option<Space> findSpaceByKeyIfConfigurationMatches(Space space, Predicate<ContentArchivingConfiguration> configurationPredicate, String notMatchingLogMessage) {
        // A null space gives Option.none() without loading any configuration.
        if (space != null) {
            ContentArchivingConfiguration config = contentArchivingConfigurationManager.findResolvedConfiguration(space.getKey());

            // The configuration is loaded before the global fresh check, so it is resolved even
            // for spaces that fail that check.
            if (GlobalFreshSpacePredicate.INSTANCE.apply(space) && configurationPredicate.apply(config)) {
                return Option.some(space);
            } else {
                log.debug(String.format(notMatchingLogMessage, space.getKey()));
            }
        }

        return Option.none();
    }

    public List<Space> filterSpaces(List<Space> spaces, final Predicate<ContentArchivingConfiguration> predicate) {
        // Collections2.filter is a lazy view, so copying it into an ArrayList applies the
        // predicate once per space at this point, with one configuration lookup each. The input
        // list is left unchanged.
        return new ArrayList<>(Collections2.filter(spaces, new Predicate<Space>() {
            @Override
            public boolean apply(Space space) {
                ContentArchivingConfiguration config = contentArchivingConfigurationManager.findResolvedConfiguration(space.getKey());

                return predicate.apply(config);
            }
        }));
    }

    /**
     * Stateless and reused through INSTANCE. Passes when any kind of page view tracking is
     * enabled, not only the by-age kind that findNotViewedPages checks.
     */
    public static class PageViewTrackingEnabledPredicate implements Predicate<ContentArchivingConfiguration> {
        public static final PageViewTrackingEnabledPredicate INSTANCE = new PageViewTrackingEnabledPredicate();

        @Override
        public boolean apply(ContentArchivingConfiguration config) {
            return config.isPageViewTrackingOfAnyTypeEnabled();
        }
    }

    public static class PageExpirationTrackingEnabledPredicate implements Predicate<ContentArchivingConfiguration> {
        public static final PageExpirationTrackingEnabledPredicate INSTANCE = new PageExpirationTrackingEnabledPredicate();

        @Override
        public boolean apply(ContentArchivingConfiguration config) {
            return config.isPageExpirationTrackingOfAnyTypeEnabled();
        }
    }

    public static class PageArchivingEnabledPredicate implements Predicate<ContentArchivingConfiguration> {
        public static final PageArchivingEnabledPredicate INSTANCE = new PageArchivingEnabledPredicate();

        @Override
        public boolean apply(ContentArchivingConfiguration config) {
            return config.isPageArchivingOfAnyTypeEnabled();
        }
    }

    /**
     * Returns every page the page manager lists for the space, minus the noarchive and
     * noarchive-single pages. The view and update lookups use this as their candidate set.
     */
    private Set<Page> findLifecycleTrackedPages(Space space) {
        // The page list is copied into a HashSet, so removeAll works on a local set, and a page
        // listed twice appears once.
        Set<Page> pages = new HashSet<>(pageManager.getPages(space, true));

        Set<Page> nonLifecycleTrackedPages = findNonLifecycleTrackedPages(space);

        // Except pages not meant for tracking

        pages.removeAll(nonLifecycleTrackedPages);

        return pages;
    }

    /**
     * The set is the union of both label lookups, so a page carrying both labels appears once.
     */
    private Set<Page> findNonLifecycleTrackedPages(Space space) {
        // Pages labeled with noarchive or noarchive-single are not meant for tracking

        Set<Page> pagesMarkedForNoArchiving = new HashSet<>();

        pagesMarkedForNoArchiving.addAll(contentTraversalHelper.findPagesLabeledWith(space, "noarchive", true));
        // The -single label is looked up with false and the plain label with true, the same
        // pattern as archive and archive-single in findPagesLabeledForArchiving.
        pagesMarkedForNoArchiving.addAll(contentTraversalHelper.findPagesLabeledWith(space, "noarchive-single", false));

        return pagesMarkedForNoArchiving;
    }
}
