package com.galbevel.confluence.plugin.archiving.model.ao;

import com.galbevel.confluence.plugin.archiving.model.type.ContentArchivingStrategyType;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * Content archiving configuration Active Objects (AO) representation.
 *
 */
@Preload
@Table("CNTNT_ARCH_CONFIG")
public interface ContentArchivingConfigurationAo extends Entity
{


    /**
     * Gets the space key.
     * @return space key.
     */
    @Indexed
    @Accessor("SPACE_KEY")
    public String getSpaceKey();

    /**
     * Sets the space key.
     * @param spaceKey space key.
     */
    @Mutator("SPACE_KEY")
    public void setSpaceKey(final String spaceKey);

    /**
     * Gets the ID of associated global configuration.
     *
     * @return ID of global configuration.
     */
    @Accessor("GLOBAL_CONFIG_ID")
    public Integer getGlobalConfigurationId();

    /**
     * Sets the ID of associated global configuration.
     * @param globalConfigurationId ID of global configuration.
     */
    @Mutator("GLOBAL_CONFIG_ID")
    public void setGlobalConfigurationId(final Integer globalConfigurationId);

    /**
     * Gets the configuration name.
     *
     * @return Configuration name.
     */
    @Indexed
    @Accessor("NAME")
    public String getName();

    /**
     * Sets the configuration name.
     *
     * @param name Configuration name.
     */
    @Mutator("NAME")
    public void setName(final String name);

    /**
     * Gets flag indicating whether the global runs association is enabled.
     *
     * @return Flag indicating whether the global runs association is enabled.
     */
    @Accessor("GLOBAL_RUNS_ENABLED")
    public Boolean getGlobalRunsEnabled();

    /**
     * Sets flag indicating whether the global runs association is enabled.
     *
     * @param globalRunsEnabled Flag indicating whether the global runs association is enabled.
     */
    @Mutator("GLOBAL_RUNS_ENABLED")
    public void setGlobalRunsEnabled(final boolean globalRunsEnabled);


    /**
     * Gets flag indicating whether page age since last view is to be tracked (and e-mail sent to notification recipients).
     *
     * @return Flag indicating whether page age since last view is to be tracked (and e-mail sent to notification recipients).
     */
    @Accessor("PAGE_VIEW_TRK_BY_AGE_ENABLED")
    public boolean getPageViewTrackingByAgeEnabled();

    /**
     * Sets flag indicating whether page age since last view is to be tracked (and e-mail sent to notification recipients).
     *
     * @param pageViewTrackingByAgeEnabled Flag indicating whether page age since last view is to be tracked (and e-mail sent to notification recipients).
     */
    @Mutator("PAGE_VIEW_TRK_BY_AGE_ENABLED")
    public void setPageViewTrackingByAgeEnabled(final boolean pageViewTrackingByAgeEnabled);

    /**
     * Gets number of days when alert needs to be sent out for page that was not viewed since.
     *
     * @return Number of days when alert needs to be sent out for page that was not viewed since.
     */
    @Accessor("PAGE_VIEW_ALERT_AGE")
    public long getPageViewAlertAge();

    /**
     * Sets number of days when alert needs to be sent out for page that was not viewed since.
     *
     * @param pageViewAlertAge Number of days when alert needs to be sent out for page that was not viewed since.
     */
    @Mutator("PAGE_VIEW_ALERT_AGE")
    public void setPageViewAlertAge(final long pageViewAlertAge);

    /**
     * Gets flag indicating whether custom page view alert is notified to page author.
     *
     * @return Flag indicating whether custom page view alert is notified to page author.
     */
    @Accessor("NOTIFY_AUTHOR_ON_PAGE_VIEW")
    public boolean getNotifyAuthorOnPageView();

    /**
     * Sets flag indicating whether custom page view alert is notified to page author.
     *
     * @param notifyAuthorOnPageView Flag indicating whether custom page view alert is notified to page author.
     */
    @Mutator("NOTIFY_AUTHOR_ON_PAGE_VIEW")
    public void setNotifyAuthorOnPageView(final boolean notifyAuthorOnPageView);

    /**
     * Gets flag indicating whether custom page view alert is notified to last modifier of the page.
     *
     * @return Flag indicating whether custom page view alert is notified to last modifier of the page.
     */
    @Accessor("NOTIFY_LAST_MDFR_ON_PAGE_VIEW")
    public boolean getNotifyLastModifierOnPageView();

    /**
     * Sets flag indicating whether custom page view alert is notified to last modifier of the page.
     *
     * @param notifyLastModifierOnPageView Flag indicating whether custom page view alert is notified to last modifier of the page.
     */
    @Mutator("NOTIFY_LAST_MDFR_ON_PAGE_VIEW")
    public void setNotifyLastModifierOnPageView(final boolean notifyLastModifierOnPageView);

    /**
     * Gets flag indicating whether custom page view alert is notified to all space administrators.
     *
     * @return Flag indicating whether custom page view alert is notified to all space administrators.
     */
    @Accessor("NOTIFY_SPACE_ADMN_ON_PAGE_VIEW")
    public boolean getNotifySpaceAdminsOnPageView();

    /**
     * Sets flag indicating whether custom page view alert is notified to all space administrators.
     *
     * @param notifySpaceAdminsOnPageView Flag indicating whether custom page view alert is notified to all space administrators.
     */
    @Mutator("NOTIFY_SPACE_ADMN_ON_PAGE_VIEW")
    public void setNotifySpaceAdminsOnPageView(final boolean notifySpaceAdminsOnPageView);

    /**
     * Gets flag indicating whether custom page view alert is notified to user that created page space.
     *
     * @return Flag indicating whether custom page view alert is notified to user that created page space.
     */
    @Accessor("NOTIFY_SPACE_CRTR_ON_PAGE_VIEW")
    public boolean getNotifySpaceCreatorOnPageView();

    /**
     * Sets flag indicating whether custom page view alert is notified to user that created page space.
     *
     * @param notifySpaceCreatorOnPageView Flag indicating whether custom page view alert is notified to user that created page space.
     */
    @Mutator("NOTIFY_SPACE_CRTR_ON_PAGE_VIEW")
    public void setNotifySpaceCreatorOnPageView(final boolean notifySpaceCreatorOnPageView);

    /**
     * Gets flag indicating whether supervisors need to be notified when page was not viewed for given period.
     *
     * @return Flag indicating whether supervisors need to be notified when page was not viewed for given period.
     */
    @Accessor("NOTIFY_SUPERVISOR_ON_PAGE_VIEW")
    public boolean getNotifySupervisorsOnPageView();

    /**
     * Sets flag indicating whether supervisors need to be notified when page was not viewed for given period.
     *
     * @param notifySupervisorsOnPageView Flag indicating whether supervisors need to be notified when page was not viewed for given period.
     */
    @Mutator("NOTIFY_SUPERVISOR_ON_PAGE_VIEW")
    public void setNotifySupervisorsOnPageView(final boolean notifySupervisorsOnPageView);

    /**
     * Gets comma-separated list of supervisors to be notified when page was not viewed for given period.
     *
     * @return Comma-separated list of supervisors to be notified when page was not viewed for given period.
     */
    @Accessor("SUPERVISOR_ON_PAGE_VIEW")
    public String getSupervisorsOnPageView();

    /**
     * Sets comma-separated list of supervisors to be notified when page was not viewed for given period.
     *
     * @param supervisorsOnPageView Comma-separated list of supervisors to be notified when page was not viewed for given period.
     */
    @Mutator("SUPERVISOR_ON_PAGE_VIEW")
    public void setSupervisorsOnPageView(final String supervisorsOnPageView);

    /**
     * Gets flag indicating whether page age is to be tracked, so e-mails are sent when page age gets older than defined age of alert (to notification recipients).
     *
     * @return Flag indicating whether page age is to be tracked, so e-mails are sent when page age gets older than defined age of alert (to notification recipients).
     */
    @Accessor("PAGE_EXP_TRK_BY_AGE_ENABLED")
    public boolean getPageExpirationTrackingByAgeEnabled();

    /**
     * Sets flag indicating whether page age is to be tracked, so e-mails are sent when page age gets older than defined age of alert (to notification recipients).
     *
     * @param pageExpirationTrackingByAgeEnabled Flag indicating whether page age is to be tracked, so e-mails are sent when page age gets older than defined age of alert (to notification recipients).
     */
    @Mutator("PAGE_EXP_TRK_BY_AGE_ENABLED")
    public void setPageExpirationTrackingByAgeEnabled(final boolean pageExpirationTrackingByAgeEnabled);

    /**
     * Gets page age in days after which expiration alert is sent out.
     *
     * @return Page age in days after which expiration alert is sent out.
     */
    @Accessor("PAGE_EXP_ALERT_AGE")
    public long getPageExpirationAlertAge();

    /**
     * Sets page age in days after which expiration alert is sent out.
     *
     * @param pageExpirationAlertAge Page age in days after which expiration alert is sent out.
     */
    @Mutator("PAGE_EXP_ALERT_AGE")
    public void setPageExpirationAlertAge(final long pageExpirationAlertAge);

    /**
     * Gets flag indicating whether page expiration is tracked by label.
     *
     * @return Flag indicating whether page expiration is tracked by label.
     */
    @Accessor("PAGE_EXP_TRK_BY_LABEL_ENABLED")
    public boolean getPageExpirationTrackingByLabelEnabled();

    /**
     * Sets flag indicating whether page expiration is tracked by label.
     *
     * @param pageExpirationTrackingByLabelEnabled Flag indicating whether page expiration is tracked by label.
     */
    @Mutator("PAGE_EXP_TRK_BY_LABEL_ENABLED")
    public void setPageExpirationTrackingByLabelEnabled(final boolean pageExpirationTrackingByLabelEnabled);

    /**
     * Gets flag indicating whether custom page expiration alert is notified to page author.
     *
     * @return Flag indicating whether custom page expiration alert is notified to page author.
     */
    @Accessor("NOTIFY_AUTHOR_ON_PAGE_EXP")
    public boolean getNotifyAuthorOnPageExpiration();

    /**
     * Sets flag indicating whether custom page expiration alert is notified to page author.
     *
     * @param notifyAuthorOnPageExpiration Flag indicating whether custom page expiration alert is notified to page author.
     */
    @Mutator("NOTIFY_AUTHOR_ON_PAGE_EXP")
    public void setNotifyAuthorOnPageExpiration(final boolean notifyAuthorOnPageExpiration);

    /**
     * Gets flag indicating whether custom page expiration alert is notified to last modifier of the page.
     *
     * @return Flag indicating whether custom page expiration alert is notified to last modifier of the page.
     */
    @Accessor("NOTIFY_LAST_MDFR_ON_PAGE_EXP")
    public boolean getNotifyLastModifierOnPageExpiration();

    /**
     * Sets flag indicating whether custom page expiration alert is notified to last modifier of the page.
     *
     * @param notifyLastModifierOnPageExpiration Flag indicating whether custom page expiration alert is notified to last modifier of the page.
     */
    @Mutator("NOTIFY_LAST_MDFR_ON_PAGE_EXP")
    public void setNotifyLastModifierOnPageExpiration(final boolean notifyLastModifierOnPageExpiration);

    /**
     * Gets flag indicating whether custom page expiration alert is notified to all space administrators.
     *
     * @return Flag indicating whether custom page expiration alert is notified to all space administrators.
     */
    @Accessor("NOTIFY_SPACE_ADMN_ON_PAGE_EXP")
    public boolean getNotifySpaceAdminsOnPageExpiration();

    /**
     * Sets flag indicating whether custom page expiration alert is notified to all space administrators.
     *
     * @param notifySpaceAdminsOnPageExpiration Flag indicating whether custom page expiration alert is notified to all space administrators.
     */
    @Mutator("NOTIFY_SPACE_ADMN_ON_PAGE_EXP")
    public void setNotifySpaceAdminsOnPageExpiration(final boolean notifySpaceAdminsOnPageExpiration);

    /**
     * Gets flag indicating whether custom page expiration alert is notified to user that created page space.
     *
     * @return Flag indicating whether custom page expiration alert is notified to user that created page space.
     */
    @Accessor("NOTIFY_SPACE_CRTR_ON_PAGE_EXP")
    public boolean getNotifySpaceCreatorOnPageExpiration();

    /**
     * Sets flag indicating whether custom page expiration alert is notified to user that created page space.
     *
     * @param notifySpaceCreatorOnPageExpiration Flag indicating whether custom page expiration alert is notified to user that created page space.
     */
    @Mutator("NOTIFY_SPACE_CRTR_ON_PAGE_EXP")
    public void setNotifySpaceCreatorOnPageExpiration(final boolean notifySpaceCreatorOnPageExpiration);

    /**
     * Gets flag indicating whether supervisors need to be notified when page has expired.
     *
     * @return Flag indicating whether supervisors need to be notified when page has expired.
     */
    @Accessor("NOTIFY_SUPERVISOR_ON_PAGE_EXP")
    public boolean getNotifySupervisorsOnPageExpiration();

    /**
     * Sets flag indicating whether supervisors need to be notified when page has expired.
     *
     * @param notifySupervisorsOnPageExpiration Flag indicating whether supervisors need to be notified when page has expired.
     */
    @Mutator("NOTIFY_SUPERVISOR_ON_PAGE_EXP")
    public void setNotifySupervisorsOnPageExpiration(final boolean notifySupervisorsOnPageExpiration);

    /**
     * Gets comma-separated list of supervisors to be notified when page has expired.
     *
     * @return Comma-separated list of supervisors to be notified when page has expired.
     */
    @Accessor("SUPERVISOR_ON_PAGE_EXP")
    public String getSupervisorsOnPageExpiration();

    /**
     * Sets comma-separated list of supervisors to be notified when page has expired.
     *
     * @param supervisorsOnPageExpiration Comma-separated list of supervisors to be notified when page has expired.
     */
    @Mutator("SUPERVISOR_ON_PAGE_EXP")
    public void setSupervisorsOnPageExpiration(final String supervisorsOnPageExpiration);

    /**
     * Gets flag indicating whether auto-archiving feature based on page view is enabled or not.
     *
     * @return Flag indicating whether auto-archiving feature based on page view is enabled or not.
     */
    @Accessor("PAGE_ARCH_BY_VIEW_AGE_ENABLED")
    public boolean getPageArchivingByViewAgeEnabled();

    /**
     * Sets flag indicating whether auto-archiving feature based on page view is enabled or not.
     *
     * @param pageArchivingByViewAgeEnabled Flag indicating whether auto-archiving feature based on page view is enabled or not.
     */
    @Mutator("PAGE_ARCH_BY_VIEW_AGE_ENABLED")
    public void setPageArchivingByViewAgeEnabled(final boolean pageArchivingByViewAgeEnabled);

    /**
     * Gets period of time since last view of the page so that it will be archived automatically.
     *
     * @return Period of time since last view of the page so that it will be archived automatically.
     */
    @Accessor("PAGE_ARCH_VIEW_AGE")
    public long getPageArchivingViewAge();

    /**
     * Sets period of time since last view of the page so that it will be archived automatically.
     *
     * @param pageArchivingViewAge Period of time since last view of the page so that it will be archived automatically.
     */
    @Mutator("PAGE_ARCH_VIEW_AGE")
    public void setPageArchivingViewAge(final long pageArchivingViewAge);

    /**
     * Gets flag indicating whether page archiving logic expects both page view age and page age to count (AND operator),
     * or expects only one of them to count when pages are archived (OR operator).
     *
     * @return Flag indicating whether page archiving logic expects both page view age and page age to count (AND operator),
     * or expects only one of them to count when pages are archived (OR operator).
     */
    @Accessor("PAGE_ARCH_OP_AND")
    public boolean getPageArchivingOperatorAnd();

    /**
     * Sets flag indicating whether page archiving logic expects both page view age and page age to count (AND operator),
     * or expects only one of them to count when pages are archived (OR operator).
     *
     * @param pageArchivingOperatorAnd Flag indicating whether page archiving logic expects both page view age and page age to count (AND operator),
     * or expects only one of them to count when pages are archived (OR operator).
     */
    @Mutator("PAGE_ARCH_OP_AND")
    public void setPageArchivingOperatorAnd(final boolean pageArchivingOperatorAnd);

    /**
     * Gets flag indicating whether content expiration need to be verified for auto-archiving.
     *
     * @return Flag indicating whether content expiration need to be verified for auto-archiving.
     */
    @Accessor("PAGE_ARCH_BY_EXP_AGE_ENABLED")
    public boolean getPageArchivingByAgeEnabled();

    /**
     * Sets flag indicating whether content expiration need to be verified for auto-archiving.
     *
     * @param pageArchivingByAgeEnabled Flag indicating whether content expiration need to be verified for auto-archiving
     */
    @Mutator("PAGE_ARCH_BY_EXP_AGE_ENABLED")
    public void setPageArchivingByAgeEnabled(final boolean pageArchivingByAgeEnabled);

    /**
     * Gets period of time in days that once past since last content update so that it will be archived automatically.
     *
     * @return Period of time in days that once past since last content update so that it will be archived automatically.
     */
    @Accessor("PAGE_ARCH_EXP_AGE")
    public long getPageArchivingAge();

    /**
     * Sets period of time in days that once past since last content update so that it will be archived automatically.
     *
     * @param pageArchivingAge period of time in days that once past since last content update so that it will be archived automatically.
     */
    @Mutator("PAGE_ARCH_EXP_AGE")
    public void setPageArchivingAge(final long pageArchivingAge);

    /**
     * Gets flag indicating whether page archiving also attends labels defined in settings to make content auto-archiving by label application/removal.
     * @return Flag indicating whether page archiving also attends labels defined in settings to make content auto-archiving by label application/removal.
     */
    @Accessor("PAGE_ARCH_BY_LABEL_ENABLED")
    public boolean getPageArchivingByLabelEnabled();

    /**
     * Sets flag indicating whether page archiving also attends labels defined in settings to make content auto-archiving by label application/removal.
     * @param pageArchivingByLabelEnabled Flag indicating whether page archiving also attends labels defined in settings to make content auto-archiving by label application/removal.
     */
    @Mutator("PAGE_ARCH_BY_LABEL_ENABLED")
    public void setPageArchivingByLabelEnabled(final boolean pageArchivingByLabelEnabled);

    /**
     * Gets flag indicating whether archiving event is notified to page author.
     *
     * @return Flag indicating whether archiving event is notified to page author.
     */
    @Accessor("NOTIFY_AUTHOR_ON_PAGE_ARCH")
    public boolean getNotifyAuthorOnPageArchiving();

    /**
     * Sets flag indicating whether archiving event is notified to page author.
     *
     * @param notifyAuthorOnPageArchiving Flag indicating whether archiving event is notified to page author.
     */
    @Mutator("NOTIFY_AUTHOR_ON_PAGE_ARCH")
    public void setNotifyAuthorOnPageArchiving(final boolean notifyAuthorOnPageArchiving);

    /**
     * Gets flag indicating whether archiving event is notified to last modifier of the page.
     *
     * @return Flag indicating whether archiving event is notified to last modifier of the page.
     */
    @Accessor("NOTIFY_LAST_MDFR_ON_PAGE_ARCH")
    public boolean getNotifyLastModifierOnPageArchiving();

    /**
     * Sets flag indicating whether archiving event is notified to last modifier of the page.
     *
     * @param notifyLastModifierOnPageArchiving Flag indicating whether archiving event is notified to last modifier of the page.
     */
    @Mutator("NOTIFY_LAST_MDFR_ON_PAGE_ARCH")
    public void setNotifyLastModifierOnPageArchiving(final boolean notifyLastModifierOnPageArchiving);

    /**
     * Gets flag indicating whether archiving event is notified to all space administrators.
     *
     * @return Flag indicating whether archiving event is notified to all space administrators.
     */
    @Accessor("NOTIFY_SPACE_ADMN_ON_PAGE_ARCH")
    public boolean getNotifySpaceAdminsOnPageArchiving();

    /**
     * Sets flag indicating whether archiving event is notified to all space administrators.
     *
     * @param notifySpaceAdminsOnPageArchiving Flag indicating whether archiving event is notified to all space administrators.
     */
    @Mutator("NOTIFY_SPACE_ADMN_ON_PAGE_ARCH")
    public void setNotifySpaceAdminsOnPageArchiving(final boolean notifySpaceAdminsOnPageArchiving);

    /**
     * Gets flag indicating whether archiving event is notified to user that created page space.
     *
     * @return Flag indicating whether archiving event is notified to user that created page space.
     */
    @Accessor("NOTIFY_SPACE_CRTR_ON_PAGE_ARCH")
    public boolean getNotifySpaceCreatorOnPageArchiving();

    /**
     * Sets flag indicating whether archiving event is notified to user that created page space.
     *
     * @param notifySpaceCreatorOnPageArchiving Flag indicating whether archiving event is notified to user that created page space.
     */
    @Mutator("NOTIFY_SPACE_CRTR_ON_PAGE_ARCH")
    public void setNotifySpaceCreatorOnPageArchiving(final boolean notifySpaceCreatorOnPageArchiving);

    /**
     * Gets flag indicating whether supervisors need to be notified when page has been archived.
     *
     * @return Flag indicating whether supervisors need to be notified when page has been archived.
     */
    @Accessor("NOTIFY_SUPERVISOR_ON_PAGE_ARCH")
    public boolean getNotifySupervisorsOnPageArchiving();

    /**
     * Sets flag indicating whether supervisors need to be notified when page has been archived.
     *
     * @param notifySupervisorsOnPageArchiving Flag indicating whether supervisors need to be notified when page has been archived.
     */
    @Mutator("NOTIFY_SUPERVISOR_ON_PAGE_ARCH")
    public void setNotifySupervisorsOnPageArchiving(final boolean notifySupervisorsOnPageArchiving);

    /**
     * Gets comma-separated list of supervisors to be notified when page has been archived.
     *
     * @return Comma-separated list of supervisors to be notified when page has been archived.
     */
    @Accessor("SUPERVISOR_ON_PAGE_ARCH")
    public String getSupervisorsOnPageArchiving();

    /**
     * Sets comma-separated list of supervisors to be notified when page has been archived.
     *
     * @param supervisorsOnPageArchiving Comma-separated list of supervisors to be notified when page has been archived.
     */
    @Mutator("SUPERVISOR_ON_PAGE_ARCH")
    public void setSupervisorsOnPageArchiving(final String supervisorsOnPageArchiving);

    /**
     * Gets archiving strategy type.
     *
     * @return Archiving strategy type.
     */
    @Accessor("ARCH_STRATEGY_TYPE")
    public ContentArchivingStrategyType getArchivingStrategyType();

    /**
     * Sets archiving strategy type.
     *
     * @param archivingStrategyType Archiving strategy type.
     */
    @Mutator("ARCH_STRATEGY_TYPE")
    public void setArchivingStrategyType(final ContentArchivingStrategyType archivingStrategyType);

    /**
     * Gets archiving actor name.
     *
     * @return Archiving actor name.
     */
    @Accessor("ARCH_ACTOR")
    public String getPageArchivingActor();

    /**
     * Sets archiving actor name.
     *
     * @param archivingActor Archiving actor name.
     */
    @Mutator("ARCH_ACTOR")
    public void setPageArchivingActor(final String archivingActor);

    /**
     * Gets flag indicating whether the archive space is hidden.
     *
     * @return Flag indicating whether the archive space is hidden.
     */
    @Accessor("ARCH_SPACE_HIDDEN")
    public boolean getArchiveSpaceHidden();

    /**
     * Sets flag indicating whether the archive space is hidden.
     * @param archiveSpaceHidden Flag indicating whether the archive space is hidden.
     */
    @Mutator("ARCH_SPACE_HIDDEN")
    public void setArchiveSpaceHidden(final boolean archiveSpaceHidden);

    /**
     * Gets flag indicating whether archiving reason comment parameter is required.
     *
     * @return Flag indicating whether archiving reason comment parameter is required.
     */
    @Accessor("ARCH_REASON_REQUIRED")
    public boolean getArchivingReasonRequired();

    /**
     * Sets flag indicating whether archiving reason comment parameter is required.
     *
     * @param archivingReasonRequired flag indicating whether archiving reason comment parameter is required.
     */
    @Mutator("ARCH_REASON_REQUIRED")
    public void setArchivingReasonRequired(final boolean archivingReasonRequired);

}
