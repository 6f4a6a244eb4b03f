/*
 * Works out who should be emailed about pages found in a lifecycle run, and queues those emails.
 * findAddressees or extractAddressees first gather, per notification reason, a map from user name
 * to the spaces and pages that concern that user. Each hit is merged through mergeAddressees into
 * a mutable multimap tree. limitAddressees then turns that tree into sorted, size-limited maps.
 * sendEmails takes such a result and, for each reason, renders one email per addressee from the
 * stored template and adds it to the mail queue. No state is kept between calls beyond the
 * injected services, so the gathered map is the only thing passed from one step to the next.
 */
package com.galbevel.confluence.plugin.archiving.service.support;

import com.atlassian.confluence.core.DataSourceFactory;
import com.atlassian.confluence.mail.template.PreRenderedMailNotificationQueueItem;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.atlassian.user.impl.DefaultUser;
import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.NotificationEmailTemplate;
import com.galbevel.confluence.plugin.archiving.model.type.LifecycleNotificationReason;
import com.galbevel.confluence.plugin.archiving.model.type.NotificationEmailTemplateType;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.persistence.NotificationEmailTemplateManager;
import com.galbevel.confluence.plugin.archiving.service.persistence.SystemSettingsManager;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.DataReducer;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightPage;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightSpace;
import com.galbevel.confluence.plugin.archiving.tool.PageStatsTool;
import com.galbevel.confluence.plugin.archiving.util.BooleanSettingExtractor;
import com.galbevel.confluence.plugin.archiving.util.StringListSettingExtractor;
import com.galbevel.confluence.plugin.archiving.util.limited.LimitedList;
import com.galbevel.confluence.plugin.archiving.util.limited.LimitedMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.activation.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ContentLifecycleNotificationHelper
{
    private static Logger log = Logger.getLogger(ContentLifecycleNotificationHelper.class);

    /**
     * Icon attached to the notification emails that list pages.
     */
    private static final String PAGE_ICON_PATH = "/images/icons/contenttypes/page_16.png";

    private DataSourceFactory dataSourceFactory;
    private MultiQueueTaskManager multiQueueTaskManager;
    private SettingsManager settingsManager;
    private UserAccessor userAccessor;
    private UserManager userManager;

    private ContentArchivingConfigurationManager contentArchivingConfigurationManager;
    private ContentLifecycleActorHelper contentLifecycleActorHelper;
    private NotificationEmailTemplateManager notificationEmailTemplateManager;

    public ContentLifecycleNotificationHelper(DataSourceFactory dataSourceFactory, MultiQueueTaskManager multiQueueTaskManager, SettingsManager settingsManager,
                                              UserAccessor userAccessor, UserManager userManager,
                                              ContentArchivingConfigurationManager contentArchivingConfigurationManager,
                                              ContentLifecycleActorHelper contentLifecycleActorHelper,
                                              NotificationEmailTemplateManager notificationEmailTemplateManager)
    {
        this.dataSourceFactory = dataSourceFactory;
        this.multiQueueTaskManager = multiQueueTaskManager;
        this.settingsManager = settingsManager;
        this.userAccessor = userAccessor;
        this.userManager = userManager;

        this.contentArchivingConfigurationManager = contentArchivingConfigurationManager;
        this.contentLifecycleActorHelper = contentLifecycleActorHelper;
        this.notificationEmailTemplateManager = notificationEmailTemplateManager;
    }

    /**
     * Only the page keys of the inner maps are used and the V values are ignored, so any
     * page-keyed map can be passed. pageMapper goes only to the author and last-modifier lookups,
     * while the space admin and creator lookups receive the space instead. Each reason is decided
     * per space from that space's configuration, so one user can appear under several reasons and
     * later receives one email for each of them.
     */
    public <V> Map<LifecycleNotificationReason, Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>>> findAddressees(LimitedMap<LightSpace, LimitedMap<LightPage, V>> spacesToPages,
                                                                                                                            Function<LightPage, LightPage> pageMapper,
                                                                                                                            BooleanSettingExtractor notifyAuthorExtractor,
                                                                                                                            BooleanSettingExtractor notifyLastModifierExtractor,
                                                                                                                            BooleanSettingExtractor notifySpaceAdminsExtractor,
                                                                                                                            BooleanSettingExtractor notifySpaceCreatorExtractor,
                                                                                                                            BooleanSettingExtractor notifySupervisorsExtractor,
                                                                                                                            StringListSettingExtractor supervisorsExtractor)
    {
        // Reason, then addressee, then space to pages; multimaps let later merges for the same
        // addressee and space append pages instead of replacing them.
        Map<LifecycleNotificationReason, Map<String, Multimap<LightSpace, LightPage>>> reasonsToAddresseesToSpacesToPages
                = new HashMap<LifecycleNotificationReason, Map<String, Multimap<LightSpace, LightPage>>>();

        for (LightSpace space : spacesToPages.keySet()) {
            Set<LightPage> pagesInSpace = spacesToPages.get(space).keySet();

            // Spaces with no pages are skipped before the configuration lookup, so they add no
            // addressees.
            if (pagesInSpace.isEmpty()) {
                continue;
            }

            // The resolved configuration for the space key drives all five flags below, and each
            // flag is tested on its own, so any combination of reasons can fire for the same
            // space.
            ContentArchivingConfiguration config = contentArchivingConfigurationManager.findResolvedConfiguration(space.getKey());
            if (notifyAuthorExtractor.apply(config)) {
                Multimap<String, LightPage> authors = contentLifecycleActorHelper.findAuthorsByPages(pagesInSpace, pageMapper);
                mergeAddressees(reasonsToAddresseesToSpacesToPages, LifecycleNotificationReason.AUTHOR, space, authors);
            }

            if (notifyLastModifierExtractor.apply(config)) {
                Multimap<String, LightPage> lastModifiers = contentLifecycleActorHelper.findLastModifiersByPages(pagesInSpace, pageMapper);
                mergeAddressees(reasonsToAddresseesToSpacesToPages, LifecycleNotificationReason.LAST_MODIFIER, space, lastModifiers);
            }

            if (notifySpaceAdminsExtractor.apply(config)) {
                Multimap<String, LightPage> spaceAdmins = contentLifecycleActorHelper.findSpaceAdminsByPages(pagesInSpace, space);
                mergeAddressees(reasonsToAddresseesToSpacesToPages, LifecycleNotificationReason.SPACE_ADMIN, space, spaceAdmins);
            }

            if (notifySpaceCreatorExtractor.apply(config)) {
                Multimap<String, LightPage> spaceCreators = contentLifecycleActorHelper.findSpaceCreatorsByPages(pagesInSpace, space);
                mergeAddressees(reasonsToAddresseesToSpacesToPages, LifecycleNotificationReason.SPACE_CREATOR, space, spaceCreators);
            }

            if (notifySupervisorsExtractor.apply(config)) {
                // Each non-blank supervisor name receives every page of the space. For example,
                // with supervisors x, blank and y and three pages in the space, x and y each get
                // three SUPERVISOR entries and the blank entry is dropped. A name listed twice
                // gets the pages twice, because the array-list multimap keeps duplicate values.
                for (String supervisor : supervisorsExtractor.apply(config)) {
                    if (StringUtils.isNotBlank(supervisor)) {
                        Multimap<String, LightPage> supervisors = ArrayListMultimap.create();
                        supervisors.putAll(supervisor, pagesInSpace);
                        mergeAddressees(reasonsToAddresseesToSpacesToPages, LifecycleNotificationReason.SUPERVISOR, space, supervisors);
                    }
                }
            }
        }

        // The caller only ever receives the sorted, limited form, never the mutable multimaps.
        return limitAddressees(reasonsToAddresseesToSpacesToPages);
    }

    /**
     * @param addresseeExtractor A {@link Function} that returns the addressee for a page's value.
     * @see #findAddressees
     */
    public static <V> Map<LifecycleNotificationReason, Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>>> extractAddressees(LimitedMap<LightSpace, LimitedMap<LightPage, V>> spacesToPageKeyedMaps, LifecycleNotificationReason reason,
                                                                                                                                      Function<V, String> addresseeExtractor)
    {
        Map<LifecycleNotificationReason, Map<String, Multimap<LightSpace, LightPage>>> reasonsToAddresseesToSpacesToPages
                = new HashMap<LifecycleNotificationReason, Map<String, Multimap<LightSpace, LightPage>>>();

        for (LightSpace space : spacesToPageKeyedMaps.keySet()) {
            Map<LightPage, V> pageKeyedMap = spacesToPageKeyedMaps.get(space);
            // Each page yields at most one addressee: the extractor is applied to the page's
            // value, and a null or blank result leaves the page out. Every entry goes under the
            // single reason passed in, so the result has at most that one reason key, and it is
            // empty when no page yields an addressee.
            for (LightPage page : pageKeyedMap.keySet()) {
                V value = pageKeyedMap.get(page);
                String addressee = addresseeExtractor.apply(value);
                if (StringUtils.isNotBlank(addressee)) {
                    Multimap<String, LightPage> addresseesToPages = ArrayListMultimap.create();
                    addresseesToPages.put(addressee, page);
                    mergeAddressees(reasonsToAddresseesToSpacesToPages, reason, space, addresseesToPages);
                }
            }
        }

        return limitAddressees(reasonsToAddresseesToSpacesToPages);
    }

    /**
     * Creates the per-reason map and the per-addressee multimap on first use, then appends the
     * pages under the given space, keeping earlier ones and duplicates. The order of calls
     * therefore decides the order of pages within a space. The reason map is created even when
     * addresseesToPages is empty, for example after an empty author lookup.
     */
    private static void mergeAddressees(Map<LifecycleNotificationReason, Map<String, Multimap<LightSpace, LightPage>>> reasonsToAddresseesToSpacesToPages,
                                        LifecycleNotificationReason reason, LightSpace space, Multimap<String, LightPage> addresseesToPages)
    {
        Map<String, Multimap<LightSpace, LightPage>> addresseesToSpacesToPages = reasonsToAddresseesToSpacesToPages.get(reason);
        if (addresseesToSpacesToPages == null) {
            addresseesToSpacesToPages = new HashMap<String, Multimap<LightSpace, LightPage>>();
            reasonsToAddresseesToSpacesToPages.put(reason, addresseesToSpacesToPages);
        }

        for (String addressee : addresseesToPages.keySet()) {
            Multimap<LightSpace, LightPage> spacesToPages = addresseesToSpacesToPages.get(addressee);
            if (spacesToPages == null) {
                spacesToPages = ArrayListMultimap.create();
                addresseesToSpacesToPages.put(addressee, spacesToPages);
            }

            Collection<LightPage> pages = addresseesToPages.get(addressee);
            spacesToPages.putAll(space, pages);
        }
    }

    /**
     * Rebuilds the tree with TreeMaps, so reasons come out in their natural ordering and
     * addressees in ascending String order, which fixes the order in which sendEmails works
     * through them. DataReducer reduces each addressee's multimap using the system-wide email
     * limits for spaces and for pages per space, read again for each addressee. A reason that
     * received no addressees still appears, with an empty inner map, and queues no mail.
     */
    private static Map<LifecycleNotificationReason, Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>>> limitAddressees(Map<LifecycleNotificationReason, Map<String, Multimap<LightSpace, LightPage>>> reasonsToAddresseesToSpacesToPages)
    {
        Map<LifecycleNotificationReason, Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>>> reasonsToAddresseesToLimitedSpacesToLimitedPages
                = new TreeMap<LifecycleNotificationReason, Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>>>();

        for (LifecycleNotificationReason reason : reasonsToAddresseesToSpacesToPages.keySet()) {
            Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>> addresseesToLimitedSpacesToLimitedPages = new TreeMap<String, LimitedMap<LightSpace, LimitedList<LightPage>>>();
            reasonsToAddresseesToLimitedSpacesToLimitedPages.put(reason, addresseesToLimitedSpacesToLimitedPages);

            for (String addressee : reasonsToAddresseesToSpacesToPages.get(reason).keySet()) {
                Multimap<LightSpace, LightPage> spacesToPages = reasonsToAddresseesToSpacesToPages.get(reason).get(addressee);
                LimitedMap<LightSpace, LimitedList<LightPage>> limitedSpacesToLimitedPages = DataReducer.limitSpaceKeyedPageMultimap(spacesToPages,
                        SystemSettingsManager.getEmailsMaxSpaces(), SystemSettingsManager.getEmailsMaxPagesPerSpace());

                addresseesToLimitedSpacesToLimitedPages.put(addressee, limitedSpacesToLimitedPages);
            }
        }

        return reasonsToAddresseesToLimitedSpacesToLimitedPages;
    }

    /**
     * Sends notifications to notification addressees.
     */
    public int sendEmails(Map<LifecycleNotificationReason, Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>>> reasonsToAddresseesToSpacesToPages,
                          NotificationEmailTemplateType notificationEmailType, Map<String, ?> additionalContext)
    {
        // The total counts queued emails over all reasons, so an addressee listed under two
        // reasons is mailed and counted twice.
        int emailsSent = 0;
        for (LifecycleNotificationReason reason : reasonsToAddresseesToSpacesToPages.keySet()) {

            // The same template type is used for every reason, so between reasons only the reason
            // in the context differs.
            final NotificationEmailTemplate notificationEmailTemplate = notificationEmailTemplateManager.getNotificationEmailTemplate(notificationEmailType);
            // The context starts with the reason and then adds additionalContext. Guava's
            // ImmutableMap builder throws at build() on a duplicate key or a null value, so
            // additionalContext must hold neither a reason key nor null values. Such an exception
            // is not caught here and stops the remaining reasons.
            emailsSent += sendEmailsInternal(reasonsToAddresseesToSpacesToPages.get(reason), notificationEmailTemplate,
                    ImmutableMap.<String, Object>builder()
                            .put("reason", reason)
                            .putAll(additionalContext)
                            .build());
        }

        return emailsSent;
    }

    /**
     * Each addressee is handled inside its own try block, so a failure for one user is logged and
     * the loop moves on to the next. The return value counts only users whose mail reached the
     * queue.
     */
    private int sendEmailsInternal(Map<String, LimitedMap<LightSpace, LimitedList<LightPage>>> addresseesToSpacesToPages, NotificationEmailTemplate notificationEmailTemplate, Map<String, ?> additionalContext)
    {
        int mailsSent = 0;

        for (String userName : addresseesToSpacesToPages.keySet()) {
            try {
                User user = userManager.getUser(userName);
                // Addressees are user names; a name that no longer resolves to a user is skipped
                // with a warning and not counted.
                if (user == null) {
                    log.warn("Failed to find addressee <" + userName + ">, skipping");
                    continue;
                }

                if (userAccessor.isDeactivated(userName)) {
                    log.debug("No email queued for disabled user <" + userName + ">, skipping");
                    continue;
                }

                LimitedMap<LightSpace, LimitedList<LightPage>> spacesToPages = addresseesToSpacesToPages.get(userName);

                // Sums getNonLimitedSize of each space's list. For example, lists reporting 12 and
                // 3 give a pageCount of 15, which replaces ${pages.size()} in the subject.
                int pageCount = 0;
                for (LimitedList<LightPage> pagesInSpace : spacesToPages.values()) {
                    pageCount += pagesInSpace.getNonLimitedSize();
                }

                // An empty or null stored subject falls back to the default subject of the
                // template's type, and its placeholders are then substituted here as literal text.
                String subject = StringUtils.defaultIfEmpty(notificationEmailTemplate.getSubject(), notificationEmailTemplate.getType().getDefaultSubject());
                subject = subject.replace("${pages.size()}", Integer.toString(pageCount));

                // ${page.title} is filled only when the context holds a LightPage under page;
                // otherwise the placeholder stays in the subject as written.
                if (additionalContext.containsKey("page") && additionalContext.get("page") instanceof LightPage) {
                    subject = subject.replace("${page.title}", ((LightPage) additionalContext.get("page")).getTitle());
                }

                PreRenderedMailNotificationQueueItem.Builder queueItemBuilder = PreRenderedMailNotificationQueueItem.with(user, "", subject);
                queueItemBuilder.andSender(getSender());

                // Every template type except DISCUSSED_PAGES gets the page icon from the servlet
                // container attached as a related body part.
                boolean isEmailWithPageList = !NotificationEmailTemplateType.DISCUSSED_PAGES.equals(notificationEmailTemplate.getType());
                if (isEmailWithPageList) {
                    DataSource pageIcon = dataSourceFactory.getServletContainerResource(PAGE_ICON_PATH, "page-icon@midori-global.com");
                    queueItemBuilder.andRelatedBodyPart(pageIcon);
                }

                PreRenderedMailNotificationQueueItem queueItem = queueItemBuilder.build();
                // The template sees the addressee, the final subject and this addressee's limited
                // spaces and pages, plus every additionalContext entry added in the loop below,
                // which includes the reason.
                queueItem.addVelocityContextParam("user", user);
                queueItem.addVelocityContextParam("subject", subject);
                queueItem.addVelocityContextParam("spacesToPages", spacesToPages);
                queueItem.addVelocityContextParam("pageStatsTool", new PageStatsTool(contentArchivingConfigurationManager));

                for (String key : additionalContext.keySet()) {
                    queueItem.addVelocityContextParam(key, additionalContext.get(key));
                }

                queueItem.setTemplateContent(notificationEmailTemplate.getContent());

                // Rendering happens here, before the item is queued on the mail queue, and the
                // debug log below reads the length of the rendered body.
                queueItem.render();
                multiQueueTaskManager.addTask("mail", queueItem);
                // The counter moves only after addTask returns, so an exception from rendering or
                // queueing leaves the count unchanged.
                mailsSent++;

                log.debug(String.format("Mail queued for <%s>: \"%s\" (%d bytes)", userName, subject, queueItem.getBody().length()));
            } catch (Exception ex) {
                log.error("Failed to send mail to <" + userName + ">", ex);
            }
        }

        return mailsSent;
    }

    /**
     * Builds the sender shown on the mail from the site title: the default title Confluence gives
     * just the fixed suffix, and any other title is placed in front of the suffix with a space.
     * The user is built from a null name, that text and an empty email address.
     */
    private User getSender()
    {
        final String instanceName = settingsManager.getGlobalSettings().getSiteTitle();
        final String fromSuffix = "Better Content Archiving";
        final String from;
        if ("Confluence".equals(instanceName)) // If customer did not change instance name
            from = fromSuffix;
        else
            from = String.format("%s %s", instanceName, fromSuffix);

        if (!StringUtils.isBlank(from))
            return new DefaultUser(null, from, "");

        return null;
    }
}
