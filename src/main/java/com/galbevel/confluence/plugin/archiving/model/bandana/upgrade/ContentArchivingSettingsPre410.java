/*
 * Holds one named set of content-archiving options, split into three stages: page-view alerts,
 * page-expiration alerts and page archiving. Each stage has an age threshold, on/off switches and
 * flags for who is notified. The getters and setters store and return values without any checks.
 * Only sanitize() repairs values: it replaces non-positive ages with the class defaults and turns
 * off supervisor notification for a stage that has no supervisor name. Instances are Serializable
 * and are ordered by name against ContentArchivingSettingsPre620 objects.
 */
package com.galbevel.confluence.plugin.archiving.model.bandana.upgrade;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * The Comparable type argument is ContentArchivingSettingsPre620, not this class, so compareTo
 * accepts only that type.
 */
public class ContentArchivingSettingsPre410 implements Comparable<ContentArchivingSettingsPre620>, Serializable
{
	/**
	 * Every instance gets the same literal, and since the field is final and public, callers can
	 * read it but never change it.
	 */
	@SuppressWarnings("unused")
	public final String version = "4.0.0";
	
	/**
	 * These three defaults are used twice: as the initial ages below and as the fallbacks
	 * sanitize() applies when an age is zero or negative.
	 */
	private static final long DEFAULT_PAGE_VIEW_ALERT_AGE = 200;
	private static final long DEFAULT_PAGE_EXPIRATION_ALERT_AGE = 365;
	private static final long DEFAULT_PAGE_ARCHIVING_AGE = 400;
	
	private long    globalConfigurationId;
	
	private String  name;
	
	/**
	 * Scheduled runs are off until a caller enables them.
	 */
	private boolean scheduledRunsEnabled                  = false;

	/**
	 * Page-view defaults: tracking by age is on, space admins and space creator are notified, and
	 * author, last modifier and supervisor are not.
	 */
	private boolean pageViewTrackingByAgeEnabled          = true;
	private long    pageViewAlertAge                      = DEFAULT_PAGE_VIEW_ALERT_AGE;
	private boolean notifyAuthorOnPageView                = false;
	private boolean notifyLastModifierOnPageView          = false;
	private boolean notifySpaceAdminsOnPageView           = true;
	private boolean notifySpaceCreatorOnPageView          = true;
	private boolean notifySupervisorOnPageView            = false;
	/**
	 * Starts null, so sanitize() forces notifySupervisorOnPageView to false until a non-blank name
	 * is set.
	 */
	private String  supervisorOnPageView                  = null;

	/**
	 * Page-expiration defaults: tracking by both age and label is on, and everyone except the
	 * supervisor is notified.
	 */
	private boolean pageExpirationTrackingByAgeEnabled    = true;
	private long    pageExpirationAlertAge                = DEFAULT_PAGE_EXPIRATION_ALERT_AGE;
	private boolean pageExpirationTrackingByLabelEnabled  = true;
	private boolean notifyAuthorOnPageExpiration          = true;
	private boolean notifyLastModifierOnPageExpiration    = true;
	private boolean notifySpaceAdminsOnPageExpiration     = true;
	private boolean notifySpaceCreatorOnPageExpiration    = true;
	private boolean notifySupervisorOnPageExpiration      = false;
	private String  supervisorOnPageExpiration            = null;
	
	/**
	 * Archiving defaults: both archiving switches are off and no one is notified, but
	 * archiveSpaceHidden starts true.
	 */
	private boolean pageArchivingByAgeEnabled             = false;
	private long    pageArchivingAge                      = DEFAULT_PAGE_ARCHIVING_AGE;
	private boolean pageArchivingByLabelEnabled           = false;
	private boolean notifyAuthorOnPageArchiving           = false;
	private boolean notifyLastModifierOnPageArchiving     = false;
	private boolean notifySpaceAdminsOnPageArchiving      = false;
	private boolean notifySpaceCreatorOnPageArchiving     = false;
	private boolean notifySupervisorOnPageArchiving       = false;
	private String  supervisorOnPageArchiving             = null;
	/**
	 * Null by default; nothing in this class checks or repairs it.
	 */
	private String  pageArchivingActor                    = null;
	private boolean archiveSpaceHidden                    = true;
	private boolean archivingReasonRequired               = false;
	
	public long getGlobalConfigurationId()
	{
		return globalConfigurationId;
	}

	/**
	 * The parameter named configuration is stored as the id value.
	 */
	public void setGlobalConfigurationId(long configuration)
	{
		this.globalConfigurationId = configuration;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isScheduledRunsEnabled() {
		return scheduledRunsEnabled;
	}

	public void setScheduledRunsEnabled(boolean scheduledArchivingEnabled) {
		this.scheduledRunsEnabled = scheduledArchivingEnabled;
	}

	public void setPageViewTrackingByAgeEnabled(boolean pageViewTrackingByAgeEnabled) {
		this.pageViewTrackingByAgeEnabled = pageViewTrackingByAgeEnabled;
	}

	public boolean isPageViewTrackingByAgeEnabled()
	{
		return pageViewTrackingByAgeEnabled;
	}

	public long getPageViewAlertAge()
	{
		return pageViewAlertAge;
	}

	/**
	 * Accepts any value, including zero or negative; sanitize() later replaces non-positive values
	 * with 200.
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
	 * Setting or clearing the name leaves notifySupervisorOnPageView unchanged; only sanitize()
	 * ties the two together.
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

	public void setPageExpirationTrackingByAgeEnabled(boolean pageExpirationTrackingByAgeEnabled) {
		this.pageExpirationTrackingByAgeEnabled = pageExpirationTrackingByAgeEnabled;
	}

	public boolean isPageExpirationTrackingByAgeEnabled() {
		return pageExpirationTrackingByAgeEnabled;
	}

	public long getPageExpirationAlertAge()
	{
		return pageExpirationAlertAge;
	}

	/**
	 * Like the other age setters, this does not validate; sanitize() falls back to 365 for values
	 * of zero or below.
	 */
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
	
	/**
	 * A blank or null value here makes sanitize() clear notifySupervisorOnPageExpiration.
	 */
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

	public void setPageArchivingByAgeEnabled(boolean pageArchivingByAgeEnabled) {
		this.pageArchivingByAgeEnabled = pageArchivingByAgeEnabled;
	}

	public boolean isPageArchivingByAgeEnabled() {
		return pageArchivingByAgeEnabled;
	}

	public long getPageArchivingAge()
	{
		return pageArchivingAge;
	}

	/**
	 * The parameter pageAutoArchivingAge is stored into pageArchivingAge; values of zero or below
	 * become 400 only when sanitize() runs.
	 */
	public void setPageArchivingAge(long pageAutoArchivingAge)
	{
		this.pageArchivingAge = pageAutoArchivingAge;
	}

	public boolean isPageArchivingByLabelEnabled() {
		return pageArchivingByLabelEnabled;
	}

	public void setPageArchivingByLabelEnabled(boolean pageArchivingByLabelEnabled) {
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
	
	/**
	 * A blank or null value here makes sanitize() clear notifySupervisorOnPageArchiving.
	 */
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

	public String getPageArchivingActor() {
		return pageArchivingActor;
	}

	public void setPageArchivingActor(String pageArchivingActor) {
		this.pageArchivingActor = pageArchivingActor;
	}

	public boolean isArchiveSpaceHidden() {
		return archiveSpaceHidden;
	}

	public void setArchiveSpaceHidden(boolean archiveSpaceHidden) {
		this.archiveSpaceHidden = archiveSpaceHidden;
	}

	public boolean isArchivingReasonRequired() {
		return archivingReasonRequired;
	}

	public void setArchivingReasonRequired(boolean archivingReasonRequired) {
		this.archivingReasonRequired = archivingReasonRequired;
	}

	/**
	 * Orders by String.compareTo on the two names, so the comparison is case-sensitive, and both
	 * names must be non-null or a NullPointerException is thrown. For example, "Alpha" against
	 * "Beta" is negative, while "a" against "B" is positive because 'a' (97) sorts after 'B' (66).
	 */
	@Override
	public int compareTo(ContentArchivingSettingsPre620 o)
	{
		return name.compareTo(o.getName());
	}

	/**
	 * The page-view stage has only an age switch, so this simply returns that flag.
	 */
	public boolean isPageViewTrackingOfAnyTypeEnabled() {
		return pageViewTrackingByAgeEnabled;
	}

	/**
	 * True if either expiration switch is on; for example, age off and label on gives true.
	 */
	public boolean isPageExpirationTrackingOfAnyTypeEnabled() {
		return pageExpirationTrackingByAgeEnabled || pageExpirationTrackingByLabelEnabled;
	}

	/**
	 * True if either archiving switch is on; with both defaults false, this returns false until
	 * one is enabled.
	 */
	public boolean isPageArchivingOfAnyTypeEnabled() {
		return pageArchivingByAgeEnabled || pageArchivingByLabelEnabled;
	}

	/**
	 * Normalises the three stages in place and can be called repeatedly, since a second call finds
	 * nothing left to change. The ages and the supervisor flags are independent, so the order of
	 * the steps does not affect the result.
	 */
	public void sanitize()
	{
		// Keeps a positive age and otherwise uses the default: 30 stays 30, while 0 or -5 become
		// 200.
		this.pageViewAlertAge = pageViewAlertAge > 0l ? pageViewAlertAge : DEFAULT_PAGE_VIEW_ALERT_AGE;
		// StringUtils.isNotBlank treats null, "" and whitespace-only strings as blank, so a true
		// flag with supervisor "  " becomes false. A false flag stays false whatever the name is.
		this.notifySupervisorOnPageView = StringUtils.isNotBlank(supervisorOnPageView) ? notifySupervisorOnPageView : false;
		
		// The same rule as the view age, with 365 as the fallback: 0 becomes 365, and 90 is kept.
		this.pageExpirationAlertAge = pageExpirationAlertAge > 0l ? pageExpirationAlertAge : DEFAULT_PAGE_EXPIRATION_ALERT_AGE;
		this.notifySupervisorOnPageExpiration = StringUtils.isNotBlank(supervisorOnPageExpiration) ? notifySupervisorOnPageExpiration : false;
		
		// Uses 400 as the fallback, so a stored -1 becomes 400 and 500 is kept.
		this.pageArchivingAge = pageArchivingAge > 0l ? pageArchivingAge : DEFAULT_PAGE_ARCHIVING_AGE;
		// The archiving supervisor flag survives only when supervisorOnPageArchiving contains a
		// non-whitespace character.
		this.notifySupervisorOnPageArchiving = StringUtils.isNotBlank(supervisorOnPageArchiving) ? notifySupervisorOnPageArchiving : false;
	}
}
