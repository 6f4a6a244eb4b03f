/*
 * Holds one mutable set of content-archiving settings: admin values, page-view tracking,
 * expiration tracking, archiving triggers, and who is notified for each. Values come in through
 * plain setters with no checks, and sanitize is then called with the Bandana context and key the
 * object was stored under. sanitize repairs the fields in place: it restores defaults for
 * non-positive ages, switches off supervisor notification when no supervisor is named, and names
 * unnamed global entries. The three "OfAnyType" methods reduce the enable flags to one answer per
 * feature, and compareTo orders instances by name.
 */
package com.galbevel.confluence.plugin.archiving.model.bandana.upgrade;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class ContentArchivingSettingsPre510 implements Comparable<ContentArchivingSettingsPre620>, Serializable
{
    /**
     * Set to the same text on every instance and has no setter, so callers can only read it.
     */
    public final String version = "4.1.0";
    
    /**
     * Each default is used twice: as the field's starting value and as the fallback that sanitize
     * applies when a stored age is zero or negative.
     */
    private static final long DEFAULT_PAGE_VIEW_ALERT_AGE = 200L;
    
    private static final long DEFAULT_PAGE_EXPIRATION_ALERT_AGE = 365L;
    
    private static final long DEFAULT_PAGE_ARCHIVING_VIEW_AGE = 390L;

    private static final long DEFAULT_PAGE_ARCHIVING_AGE = 400L;


    /**
     * Only passed through its getter and setter; no logic in this class reads it.
     */
    private long globalConfigurationId;

    //Admin values
    private String name;
    /**
     * Starts false, so scheduled runs stay off until a caller turns them on.
     */
    private boolean scheduledRunsEnabled = false;

    // View Tracking values
    private boolean pageViewTrackingByAgeEnabled = true;
    /**
     * Any value is accepted here, but sanitize turns zero or a negative value back into 200.
     */
    private long pageViewAlertAge = DEFAULT_PAGE_VIEW_ALERT_AGE;
    
    private boolean notifyAuthorOnPageView = false;
    private boolean notifyLastModifierOnPageView = false;
    /**
     * On page-view alerts, only space admins and the space creator are notified by default.
     */
    private boolean notifySpaceAdminsOnPageView = true;
    private boolean notifySpaceCreatorOnPageView = true;
    private boolean notifySupervisorOnPageView = false;
    /**
     * Starts null, which means notifySupervisorOnPageView cannot survive sanitize until a
     * non-blank supervisor is set.
     */
    private String supervisorOnPageView = null;
    
    // Expiration Tracking values
    private boolean pageExpirationTrackingByAgeEnabled = true;
    /**
     * sanitize replaces a zero or negative value with 365.
     */
    private long pageExpirationAlertAge = DEFAULT_PAGE_EXPIRATION_ALERT_AGE;
    /**
     * Enabled by default, so a fresh instance reports expiration tracking as enabled even if age
     * tracking is switched off.
     */
    private boolean pageExpirationTrackingByLabelEnabled = true;
    
    /**
     * For expiration alerts, all four recipients other than the supervisor are on by default.
     */
    private boolean notifyAuthorOnPageExpiration = true;
    private boolean notifyLastModifierOnPageExpiration = true;
    private boolean notifySpaceAdminsOnPageExpiration = true;
    private boolean notifySpaceCreatorOnPageExpiration = true;
    private boolean notifySupervisorOnPageExpiration = false;
    private String supervisorOnPageExpiration = null;
    
    // Archiving values
    private boolean pageArchivingByViewAgeEnabled = false;
    /**
     * sanitize replaces a zero or negative value with 390.
     */
    private long pageArchivingViewAge = DEFAULT_PAGE_ARCHIVING_VIEW_AGE;
    /**
     * Only stored and returned by this class; none of its own methods use it to combine the
     * archiving triggers.
     */
    private boolean pageArchivingOperatorAnd = true;
    
    /**
     * All three archiving triggers start false, so isPageArchivingOfAnyTypeEnabled returns false
     * on a new instance.
     */
    private boolean pageArchivingByAgeEnabled = false;
    private long pageArchivingAge = DEFAULT_PAGE_ARCHIVING_AGE;
    
    private boolean pageArchivingByLabelEnabled = false;

    /**
     * No recipient is notified of archiving by default.
     */
    private boolean notifyAuthorOnPageArchiving = false;
    private boolean notifyLastModifierOnPageArchiving = false;
    private boolean notifySpaceAdminsOnPageArchiving = false;
    private boolean notifySpaceCreatorOnPageArchiving = false;
    private boolean notifySupervisorOnPageArchiving = false;
    private String supervisorOnPageArchiving = null;

    /**
     * Starts null and sanitize leaves it alone, so readers must allow for null.
     */
    private String pageArchivingActor = null;
    
    // Archiving advanced values
    private boolean archiveSpaceHidden = true;
    private boolean archivingReasonRequired = false;

    public long getGlobalConfigurationId()
    {
        return globalConfigurationId;
    }

    public void setGlobalConfigurationId(long globalConfigurationId)
    {
        this.globalConfigurationId = globalConfigurationId;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isScheduledRunsEnabled()
    {
        return scheduledRunsEnabled;
    }

    public void setScheduledRunsEnabled(boolean scheduledArchivingEnabled)
    {
        this.scheduledRunsEnabled = scheduledArchivingEnabled;
    }

    public boolean isPageViewTrackingByAgeEnabled()
    {
        return pageViewTrackingByAgeEnabled;
    }

    public void setPageViewTrackingByAgeEnabled(boolean pageViewTrackingByAgeEnabled)
    {
        this.pageViewTrackingByAgeEnabled = pageViewTrackingByAgeEnabled;
    }

    public long getPageViewAlertAge()
    {
        return pageViewAlertAge;
    }

    /**
     * There is no range check here; a zero or negative age stays in place until sanitize runs.
     */
    public void setPageViewAlertAge(long pageViewAlertAge)
    {
        this.pageViewAlertAge = pageViewAlertAge;
    }

    public boolean isNotifyAuthorOnPageView()
    {
        return notifyAuthorOnPageView;
    }

    public void setNotifyAuthorOnPageView(boolean notifyAuthorOnPageView)
    {
        this.notifyAuthorOnPageView = notifyAuthorOnPageView;
    }

    public boolean isNotifyLastModifierOnPageView()
    {
        return notifyLastModifierOnPageView;
    }

    public void setNotifyLastModifierOnPageView(boolean notifyLastModifierOnPageView)
    {
        this.notifyLastModifierOnPageView = notifyLastModifierOnPageView;
    }

    public boolean isNotifySupervisorOnPageView()
    {
        return notifySupervisorOnPageView;
    }

    public void setNotifySupervisorOnPageView(boolean notifySupervisorOnPageView)
    {
        this.notifySupervisorOnPageView = notifySupervisorOnPageView;
    }

    public String getSupervisorOnPageView()
    {
        return supervisorOnPageView;
    }

    /**
     * Setting a blank supervisor does not clear notifySupervisorOnPageView right away; sanitize
     * forces the flag to false later.
     */
    public void setSupervisorOnPageView(String supervisorOnPageView)
    {
        this.supervisorOnPageView = supervisorOnPageView;
    }

    public boolean isNotifySpaceAdminsOnPageView()
    {
        return notifySpaceAdminsOnPageView;
    }

    public void setNotifySpaceAdminsOnPageView(boolean notifySpaceAdminsOnPageView)
    {
        this.notifySpaceAdminsOnPageView = notifySpaceAdminsOnPageView;
    }

    public boolean isNotifySpaceCreatorOnPageView()
    {
        return notifySpaceCreatorOnPageView;
    }

    public void setNotifySpaceCreatorOnPageView(boolean notifySpaceCreatorOnPageView)
    {
        this.notifySpaceCreatorOnPageView = notifySpaceCreatorOnPageView;
    }

    public boolean isPageExpirationTrackingByAgeEnabled()
    {
        return pageExpirationTrackingByAgeEnabled;
    }

    public void setPageExpirationTrackingByAgeEnabled(boolean pageExpirationTrackingByAgeEnabled)
    {
        this.pageExpirationTrackingByAgeEnabled = pageExpirationTrackingByAgeEnabled;
    }

    public long getPageExpirationAlertAge()
    {
        return pageExpirationAlertAge;
    }

    public void setPageExpirationAlertAge(long pageExpirationAlertAge)
    {
        this.pageExpirationAlertAge = pageExpirationAlertAge;
    }

    public boolean isPageExpirationTrackingByLabelEnabled()
    {
        return pageExpirationTrackingByLabelEnabled;
    }

    public void setPageExpirationTrackingByLabelEnabled(boolean pageExpirationTrackingByLabelEnabled)
    {
        this.pageExpirationTrackingByLabelEnabled = pageExpirationTrackingByLabelEnabled;
    }

    public boolean isNotifyAuthorOnPageExpiration()
    {
        return notifyAuthorOnPageExpiration;
    }

    public void setNotifyAuthorOnPageExpiration(boolean notifyAuthorOnPageExpiration)
    {
        this.notifyAuthorOnPageExpiration = notifyAuthorOnPageExpiration;
    }

    public boolean isNotifyLastModifierOnPageExpiration()
    {
        return notifyLastModifierOnPageExpiration;
    }

    public void setNotifyLastModifierOnPageExpiration(boolean notifyLastModifierOnPageExpiration)
    {
        this.notifyLastModifierOnPageExpiration = notifyLastModifierOnPageExpiration;
    }

    public boolean isNotifySupervisorOnPageExpiration()
    {
        return notifySupervisorOnPageExpiration;
    }

    public void setNotifySupervisorOnPageExpiration(boolean notifySupervisorOnPageExpiration)
    {
        this.notifySupervisorOnPageExpiration = notifySupervisorOnPageExpiration;
    }

    public String getSupervisorOnPageExpiration()
    {
        return supervisorOnPageExpiration;
    }

    public void setSupervisorOnPageExpiration(String supervisorOnPageExpiration)
    {
        this.supervisorOnPageExpiration = supervisorOnPageExpiration;
    }

    public boolean isNotifySpaceAdminsOnPageExpiration()
    {
        return notifySpaceAdminsOnPageExpiration;
    }

    public void setNotifySpaceAdminsOnPageExpiration(boolean notifySpaceAdminsOnPageExpiration)
    {
        this.notifySpaceAdminsOnPageExpiration = notifySpaceAdminsOnPageExpiration;
    }

    public boolean isNotifySpaceCreatorOnPageExpiration()
    {
        return notifySpaceCreatorOnPageExpiration;
    }

    public void setNotifySpaceCreatorOnPageExpiration(boolean notifySpaceCreatorOnPageExpiration)
    {
        this.notifySpaceCreatorOnPageExpiration = notifySpaceCreatorOnPageExpiration;
    }

    public boolean isPageArchivingByViewAgeEnabled()
    {
        return pageArchivingByViewAgeEnabled;
    }

    public void setPageArchivingByViewAgeEnabled(boolean pageArchivingByViewAgeEnabled)
    {
        this.pageArchivingByViewAgeEnabled = pageArchivingByViewAgeEnabled;
    }

    public long getPageArchivingViewAge()
    {
        return pageArchivingViewAge;
    }

    public void setPageArchivingViewAge(long pageArchivingViewAge)
    {
        this.pageArchivingViewAge = pageArchivingViewAge;
    }

    public boolean isPageArchivingOperatorAnd()
    {
        return pageArchivingOperatorAnd;
    }

    public void setPageArchivingOperatorAnd(boolean pageArchivingOperatorAnd)
    {
        this.pageArchivingOperatorAnd = pageArchivingOperatorAnd;
    }

    public boolean isPageArchivingByAgeEnabled()
    {
        return pageArchivingByAgeEnabled;
    }

    public void setPageArchivingByAgeEnabled(boolean pageArchivingByAgeEnabled)
    {
        this.pageArchivingByAgeEnabled = pageArchivingByAgeEnabled;
    }

    public long getPageArchivingAge()
    {
        return pageArchivingAge;
    }

    /**
     * Writes pageArchivingAge despite the parameter's name; sanitize later replaces non-positive
     * values with 400.
     */
    public void setPageArchivingAge(long pageAutoArchivingAge)
    {
        this.pageArchivingAge = pageAutoArchivingAge;
    }

    public boolean isPageArchivingByLabelEnabled()
    {
        return pageArchivingByLabelEnabled;
    }

    public void setPageArchivingByLabelEnabled(boolean pageArchivingByLabelEnabled)
    {
        this.pageArchivingByLabelEnabled = pageArchivingByLabelEnabled;
    }

    public boolean isNotifyAuthorOnPageArchiving()
    {
        return notifyAuthorOnPageArchiving;
    }

    public void setNotifyAuthorOnPageArchiving(boolean notifyAuthorOnPageArchiving)
    {
        this.notifyAuthorOnPageArchiving = notifyAuthorOnPageArchiving;
    }

    public boolean isNotifyLastModifierOnPageArchiving()
    {
        return notifyLastModifierOnPageArchiving;
    }

    public void setNotifyLastModifierOnPageArchiving(boolean notifyLastModifierOnPageArchiving)
    {
        this.notifyLastModifierOnPageArchiving = notifyLastModifierOnPageArchiving;
    }

    public boolean isNotifySupervisorOnPageArchiving()
    {
        return notifySupervisorOnPageArchiving;
    }

    public void setNotifySupervisorOnPageArchiving(boolean notifySupervisorOnPageArchiving)
    {
        this.notifySupervisorOnPageArchiving = notifySupervisorOnPageArchiving;
    }

    public String getSupervisorOnPageArchiving()
    {
        return supervisorOnPageArchiving;
    }

    public void setSupervisorOnPageArchiving(String supervisorOnPageArchiving)
    {
        this.supervisorOnPageArchiving = supervisorOnPageArchiving;
    }

    public boolean isNotifySpaceAdminsOnPageArchiving()
    {
        return notifySpaceAdminsOnPageArchiving;
    }

    public void setNotifySpaceAdminsOnPageArchiving(boolean notifySpaceAdminsOnPageArchiving)
    {
        this.notifySpaceAdminsOnPageArchiving = notifySpaceAdminsOnPageArchiving;
    }

    public boolean isNotifySpaceCreatorOnPageArchiving()
    {
        return notifySpaceCreatorOnPageArchiving;
    }

    public void setNotifySpaceCreatorOnPageArchiving(boolean notifySpaceCreatorOnPageArchiving)
    {
        this.notifySpaceCreatorOnPageArchiving = notifySpaceCreatorOnPageArchiving;
    }

    public String getPageArchivingActor()
    {
        return pageArchivingActor;
    }

    /**
     * Stored as given, with no blank check and no default.
     */
    public void setPageArchivingActor(String pageArchivingActor)
    {
        this.pageArchivingActor = pageArchivingActor;
    }

    public boolean isArchiveSpaceHidden()
    {
        return archiveSpaceHidden;
    }

    public void setArchiveSpaceHidden(boolean archiveSpaceHidden)
    {
        this.archiveSpaceHidden = archiveSpaceHidden;
    }

    public boolean isArchivingReasonRequired()
    {
        return archivingReasonRequired;
    }

    public void setArchivingReasonRequired(boolean archivingReasonRequired)
    {
        this.archivingReasonRequired = archivingReasonRequired;
    }
    
    /**
     * Orders by name using String.compareTo, which is case-sensitive and lexicographic. Both names
     * must be non-null, or a NullPointerException is thrown. sanitize supplies a name only for
     * global entries whose key does not end in ".0", so other instances can still hold a null
     * name.
     */
    @Override
    public int compareTo(ContentArchivingSettingsPre620 o)
    {
        return this.name.compareTo(o.getName());
    }
    
    /**
     * View tracking has only the age switch, so this returns the same value as
     * isPageViewTrackingByAgeEnabled.
     */
    public boolean isPageViewTrackingOfAnyTypeEnabled()
    {
        return this.pageViewTrackingByAgeEnabled;
    }

    /**
     * True if either the age switch or the label switch is on. For example, age off and label on
     * gives true; both must be off to get false.
     */
    public boolean isPageExpirationTrackingOfAnyTypeEnabled()
    {
        return this.pageExpirationTrackingByAgeEnabled || this.pageExpirationTrackingByLabelEnabled;
    }

    /**
     * True as soon as any one of the view-age, age or label archiving triggers is on.
     */
    public boolean isPageArchivingOfAnyTypeEnabled()
    {
        return this.pageArchivingByViewAgeEnabled || this.pageArchivingByAgeEnabled || this.pageArchivingByLabelEnabled;
    }
    
    /**
     * Mutates the fields in place and returns nothing. Running it a second time changes nothing,
     * because after the first pass every age is positive, every supervisor flag matches its
     * supervisor, and any name it must fill is filled. If the context is not global, the &&
     * short-circuits and bandanaKey is never read, so it may be null in that case.
     */
    public void sanitize(ConfluenceBandanaContext context, String bandanaKey)
    {
        // global settings stored under a key not ending in ".0" must have a name
        if (context.isGlobal() && !bandanaKey.endsWith(".0"))
        {
            // StringUtils.isBlank treats null, "" and whitespace-only names alike. For example, a
            // global entry under key "settings.3" with name "  " becomes "Unnamed", while one
            // under "settings.0" keeps its blank name.
            if (StringUtils.isBlank(name))
            {
                name = "Unnamed";
            }
        }
        
        // Zero or negative falls back to the default: 0 or -7 becomes 200, while 30 stays 30.
        pageViewAlertAge = pageViewAlertAge > 0 ? pageViewAlertAge : DEFAULT_PAGE_VIEW_ALERT_AGE;
        // The flag survives only when a supervisor is named: with supervisor null, "" or "  ", a
        // true flag becomes false, and with a non-blank name it is left as it was.
        notifySupervisorOnPageView = StringUtils.isNotBlank(supervisorOnPageView) ? notifySupervisorOnPageView : false;
        
        // Same rule for expiration: 0 becomes 365, and 90 is kept.
        pageExpirationAlertAge = pageExpirationAlertAge > 0 ? pageExpirationAlertAge : DEFAULT_PAGE_EXPIRATION_ALERT_AGE;
        // Ties the expiration supervisor flag to a non-blank supervisorOnPageExpiration, in the
        // same way as for page views.
        notifySupervisorOnPageExpiration = StringUtils.isNotBlank(supervisorOnPageExpiration) ? notifySupervisorOnPageExpiration : false;
        
        // The two archiving ages are repaired separately: with view age 0 and age 120, the result
        // is 390 and 120.
        pageArchivingViewAge = pageArchivingViewAge > 0 ? pageArchivingViewAge : DEFAULT_PAGE_ARCHIVING_VIEW_AGE;
        pageArchivingAge = pageArchivingAge > 0 ? pageArchivingAge : DEFAULT_PAGE_ARCHIVING_AGE;
        // No supervisor name means no supervisor notification for archiving either, whatever the
        // flag held before.
        notifySupervisorOnPageArchiving = StringUtils.isNotBlank(supervisorOnPageArchiving) ? notifySupervisorOnPageArchiving : false;
    }
}
