/*
 * Holds one set of content-archiving settings as a serializable, mutable bean: page-view alerts,
 * page-expiration alerts, archiving triggers, notification recipients and the archiving strategy,
 * each field starting at a default. Callers read and write it through plain getter and setter
 * pairs, none of which validate. Three convenience methods fold the per-trigger flags into one
 * answer for each feature. sanitize repairs an instance against its ConfluenceBandanaContext and
 * key: it names blank global entries, replaces non-positive ages and a null strategy with the
 * defaults, and turns off supervisor notification when no supervisor is named.
 */
package com.galbevel.confluence.plugin.archiving.model.bandana.upgrade;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.galbevel.confluence.plugin.archiving.model.type.ContentArchivingStrategyType;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * Instances sort by name alone through compareTo. Every field is a plain property, so any mix of
 * values, including null strings and a null strategy, can be set until sanitize runs.
 */
public class ContentArchivingSettingsPre620 implements Comparable<ContentArchivingSettingsPre620>, Serializable {
	/**
	 * This is an instance field, not a static one, so it is part of each object's serialized
	 * state, and every instance starts with the same string.
	 */
	public final String version = "5.1.0";

	// Default Values:
	private static final long DEFAULT_PAGE_VIEW_ALERT_AGE = 200L;
	/**
	 * The four ages below are only fallbacks. Field initializers use them, and sanitize puts them
	 * back wherever a stored age is zero or negative.
	 */
	private static final long DEFAULT_PAGE_EXPIRATION_ALERT_AGE = 365L;
	private static final long DEFAULT_PAGE_ARCHIVING_VIEW_AGE = 390L;
	private static final long DEFAULT_PAGE_ARCHIVING_AGE = 400L;
	/**
	 * The strategy starts as MOVE, and sanitize restores it if a setter stored null.
	 */
	private static final ContentArchivingStrategyType DEFAULT_ARCHIVING_STRATEGY_TYPE = ContentArchivingStrategyType.MOVE;

	// Basic Settings:
	private long globalConfigurationId;
	/**
	 * compareTo reads this field with no null check, so it must be non-null before instances are
	 * sorted. sanitize fills it only in the one global case it handles.
	 */
	private String name;
	/**
	 * Scheduled runs start switched off.
	 */
	private boolean scheduledRunsEnabled = false;

	// Page View:
	private boolean pageViewTrackingByAgeEnabled = true;
	/**
	 * This is the only age for page-view tracking. isPageViewTrackingOfAnyTypeEnabled checks only
	 * the age flag above it.
	 */
	private long pageViewAlertAge = DEFAULT_PAGE_VIEW_ALERT_AGE;
	private boolean notifyAuthorOnPageView = false;
	private boolean notifyLastModifierOnPageView = false;
	private boolean notifySpaceAdminsOnPageView = true;
	private boolean notifySpaceCreatorOnPageView = true;
	private boolean notifySupervisorOnPageView = false;
	/**
	 * With the default null value, sanitize forces notifySupervisorOnPageView to false, even if it
	 * was set to true.
	 */
	private String supervisorOnPageView = null;

	// Page Expiration:
	private boolean pageExpirationTrackingByAgeEnabled = true;
	private long pageExpirationAlertAge = DEFAULT_PAGE_EXPIRATION_ALERT_AGE;
	/**
	 * Expiration can be tracked by age and by label at the same time. Either flag alone makes
	 * isPageExpirationTrackingOfAnyTypeEnabled true.
	 */
	private boolean pageExpirationTrackingByLabelEnabled = true;
	private boolean notifyAuthorOnPageExpiration = true;
	private boolean notifyLastModifierOnPageExpiration = true;
	private boolean notifySpaceAdminsOnPageExpiration = true;
	private boolean notifySpaceCreatorOnPageExpiration = true;
	private boolean notifySupervisorOnPageExpiration = false;
	private String supervisorOnPageExpiration = null;

	// Page Archiving:
	private boolean pageArchivingByViewAgeEnabled = false;
	/**
	 * All three archiving triggers start disabled. Their ages keep their defaults, so turning a
	 * trigger on without setting an age still gives a positive threshold.
	 */
	private long pageArchivingViewAge = DEFAULT_PAGE_ARCHIVING_VIEW_AGE;
	private boolean pageArchivingOperatorAnd = true;
	private boolean pageArchivingByAgeEnabled = false;
	private long pageArchivingAge = DEFAULT_PAGE_ARCHIVING_AGE;
	/**
	 * Labels are the third archiving trigger. Unlike the two age triggers, it has no threshold
	 * value.
	 */
	private boolean pageArchivingByLabelEnabled = false;

	// Email:
	private boolean notifyAuthorOnPageArchiving = false;
	private boolean notifyLastModifierOnPageArchiving = false;
	private boolean notifySpaceAdminsOnPageArchiving = false;
	private boolean notifySpaceCreatorOnPageArchiving = false;
	private boolean notifySupervisorOnPageArchiving = false;
	/**
	 * This works like the other two supervisor fields: sanitize clears
	 * notifySupervisorOnPageArchiving while this value is null or blank.
	 */
	private String supervisorOnPageArchiving = null;

	// Advanced:
	private ContentArchivingStrategyType archivingStrategyType = DEFAULT_ARCHIVING_STRATEGY_TYPE;
	/**
	 * sanitize never touches this value, so it can stay null.
	 */
	private String pageArchivingActor = null;
	/**
	 * These two flags start as hidden = true and reason required = false, and sanitize does not
	 * change them.
	 */
	private boolean archiveSpaceHidden = true;
	private boolean archivingReasonRequired = false;

	public long getGlobalConfigurationId() {
		return globalConfigurationId;
	}

	public void setGlobalConfigurationId(long globalConfigurationId) {
		this.globalConfigurationId = globalConfigurationId;
	}

	public String getName() {
	    return name;
	}

	public void setName(String name) {
	    this.name = name;
	}

	public boolean isScheduledRunsEnabled() {
		return scheduledRunsEnabled;
	}

	/**
	 * The parameter name differs from the field name, but the setter writes scheduledRunsEnabled.
	 */
	public void setScheduledRunsEnabled(boolean scheduledArchivingEnabled) {
		this.scheduledRunsEnabled = scheduledArchivingEnabled;
	}

	public boolean isPageViewTrackingByAgeEnabled() {
		return pageViewTrackingByAgeEnabled;
	}

	public void setPageViewTrackingByAgeEnabled(boolean pageViewTrackingByAgeEnabled) {
		this.pageViewTrackingByAgeEnabled = pageViewTrackingByAgeEnabled;
	}

	public long getPageViewAlertAge() {
		return pageViewAlertAge;
	}

	public void setPageViewAlertAge(long pageViewAlertAge) {
		this.pageViewAlertAge = pageViewAlertAge;
	}

	public boolean isNotifyAuthorOnPageView() {
		return notifyAuthorOnPageView;
	}

	public void setNotifyAuthorOnPageView(boolean notifyAuthorOnPageView) {
		this.notifyAuthorOnPageView = notifyAuthorOnPageView;
	}

	public boolean isNotifyLastModifierOnPageView() {
		return notifyLastModifierOnPageView;
	}

	public void setNotifyLastModifierOnPageView(boolean notifyLastModifierOnPageView) {
		this.notifyLastModifierOnPageView = notifyLastModifierOnPageView;
	}

    public boolean isNotifySupervisorOnPageView() {
    	return notifySupervisorOnPageView;
    }

    public void setNotifySupervisorOnPageView(boolean notifySupervisorOnPageView) {
    	this.notifySupervisorOnPageView = notifySupervisorOnPageView;
    }

    public String getSupervisorOnPageView() {
    	return supervisorOnPageView;
    }

    /**
     * Any string is accepted. A blank one does not turn notification off at once; the flag is
     * cleared only when sanitize runs.
     */
    public void setSupervisorOnPageView(String supervisorOnPageView) {
    	this.supervisorOnPageView = supervisorOnPageView;
    }

	public boolean isNotifySpaceAdminsOnPageView() {
		return notifySpaceAdminsOnPageView;
	}

	public void setNotifySpaceAdminsOnPageView(boolean notifySpaceAdminsOnPageView) {
		this.notifySpaceAdminsOnPageView = notifySpaceAdminsOnPageView;
	}

	public boolean isNotifySpaceCreatorOnPageView() {
		return notifySpaceCreatorOnPageView;
	}

	public void setNotifySpaceCreatorOnPageView(boolean notifySpaceCreatorOnPageView) {
		this.notifySpaceCreatorOnPageView = notifySpaceCreatorOnPageView;
	}

	public boolean isPageExpirationTrackingByAgeEnabled() {
		return pageExpirationTrackingByAgeEnabled;
	}

	public void setPageExpirationTrackingByAgeEnabled(boolean pageExpirationTrackingByAgeEnabled) {
		this.pageExpirationTrackingByAgeEnabled = pageExpirationTrackingByAgeEnabled;
	}

	public long getPageExpirationAlertAge() {
		return pageExpirationAlertAge;
	}

	public void setPageExpirationAlertAge(long pageExpirationAlertAge) {
		this.pageExpirationAlertAge = pageExpirationAlertAge;
	}

	public boolean isPageExpirationTrackingByLabelEnabled() {
		return pageExpirationTrackingByLabelEnabled;
	}

	public void setPageExpirationTrackingByLabelEnabled(boolean pageExpirationTrackingByLabelEnabled) {
		this.pageExpirationTrackingByLabelEnabled = pageExpirationTrackingByLabelEnabled;
	}

    public boolean isNotifyAuthorOnPageExpiration() {
    	return notifyAuthorOnPageExpiration;
    }

    public void setNotifyAuthorOnPageExpiration(boolean notifyAuthorOnPageExpiration) {
    	this.notifyAuthorOnPageExpiration = notifyAuthorOnPageExpiration;
    }

    public boolean isNotifyLastModifierOnPageExpiration() {
		return notifyLastModifierOnPageExpiration;
	}

	public void setNotifyLastModifierOnPageExpiration(boolean notifyLastModifierOnPageExpiration) {
		this.notifyLastModifierOnPageExpiration = notifyLastModifierOnPageExpiration;
	}

	public boolean isNotifySupervisorOnPageExpiration() {
    	return notifySupervisorOnPageExpiration;
    }

    public void setNotifySupervisorOnPageExpiration(boolean notifySupervisorOnPageExpiration) {
    	this.notifySupervisorOnPageExpiration = notifySupervisorOnPageExpiration;
    }

    public String getSupervisorOnPageExpiration() {
    	return supervisorOnPageExpiration;
    }

    public void setSupervisorOnPageExpiration(String supervisorOnPageExpiration) {
    	this.supervisorOnPageExpiration = supervisorOnPageExpiration;
    }

	public boolean isNotifySpaceAdminsOnPageExpiration() {
		return notifySpaceAdminsOnPageExpiration;
	}

	public void setNotifySpaceAdminsOnPageExpiration(boolean notifySpaceAdminsOnPageExpiration) {
		this.notifySpaceAdminsOnPageExpiration = notifySpaceAdminsOnPageExpiration;
	}

	public boolean isNotifySpaceCreatorOnPageExpiration() {
		return notifySpaceCreatorOnPageExpiration;
	}

	public void setNotifySpaceCreatorOnPageExpiration(boolean notifySpaceCreatorOnPageExpiration) {
		this.notifySpaceCreatorOnPageExpiration = notifySpaceCreatorOnPageExpiration;
	}

	public boolean isPageArchivingByViewAgeEnabled() {
		return pageArchivingByViewAgeEnabled;
	}

	public void setPageArchivingByViewAgeEnabled(boolean pageArchivingByViewAgeEnabled) {
		this.pageArchivingByViewAgeEnabled = pageArchivingByViewAgeEnabled;
	}

	public long getPageArchivingViewAge() {
		return pageArchivingViewAge;
	}

	public void setPageArchivingViewAge(long pageArchivingViewAge) {
		this.pageArchivingViewAge = pageArchivingViewAge;
	}

	public boolean isPageArchivingOperatorAnd() {
		return pageArchivingOperatorAnd;
	}

	public void setPageArchivingOperatorAnd(boolean pageArchivingOperatorAnd) {
		this.pageArchivingOperatorAnd = pageArchivingOperatorAnd;
	}

	public boolean isPageArchivingByAgeEnabled() {
		return pageArchivingByAgeEnabled;
	}

	public void setPageArchivingByAgeEnabled(boolean pageArchivingByAgeEnabled) {
		this.pageArchivingByAgeEnabled = pageArchivingByAgeEnabled;
	}

	public long getPageArchivingAge() {
		return pageArchivingAge;
	}

	public void setPageArchivingAge(long pageArchivingAge) {
		this.pageArchivingAge = pageArchivingAge;
	}

	public boolean isPageArchivingByLabelEnabled() {
		return pageArchivingByLabelEnabled;
	}

	public void setPageArchivingByLabelEnabled(boolean pageArchivingByLabelEnabled) {
		this.pageArchivingByLabelEnabled = pageArchivingByLabelEnabled;
	}

    public boolean isNotifyAuthorOnPageArchiving() {
    	return notifyAuthorOnPageArchiving;
    }

    public void setNotifyAuthorOnPageArchiving(boolean notifyAuthorOnPageArchiving) {
    	this.notifyAuthorOnPageArchiving = notifyAuthorOnPageArchiving;
    }

    public boolean isNotifyLastModifierOnPageArchiving() {
		return notifyLastModifierOnPageArchiving;
	}

	public void setNotifyLastModifierOnPageArchiving(boolean notifyLastModifierOnPageArchiving) {
		this.notifyLastModifierOnPageArchiving = notifyLastModifierOnPageArchiving;
	}

	public boolean isNotifySupervisorOnPageArchiving() {
    	return notifySupervisorOnPageArchiving;
    }

    public void setNotifySupervisorOnPageArchiving(boolean notifySupervisorOnPageArchiving) {
    	this.notifySupervisorOnPageArchiving = notifySupervisorOnPageArchiving;
    }

    public String getSupervisorOnPageArchiving() {
    	return supervisorOnPageArchiving;
    }

    public void setSupervisorOnPageArchiving(String supervisorOnPageArchiving) {
    	this.supervisorOnPageArchiving = supervisorOnPageArchiving;
    }

	public boolean isNotifySpaceAdminsOnPageArchiving() {
		return notifySpaceAdminsOnPageArchiving;
	}

	public void setNotifySpaceAdminsOnPageArchiving(boolean notifySpaceAdminsOnPageArchiving) {
		this.notifySpaceAdminsOnPageArchiving = notifySpaceAdminsOnPageArchiving;
	}

	public boolean isNotifySpaceCreatorOnPageArchiving() {
		return notifySpaceCreatorOnPageArchiving;
	}

	public void setNotifySpaceCreatorOnPageArchiving(boolean notifySpaceCreatorOnPageArchiving) {
		this.notifySpaceCreatorOnPageArchiving = notifySpaceCreatorOnPageArchiving;
	}

    public ContentArchivingStrategyType getArchivingStrategyType() {
    	return archivingStrategyType;
    }

    /**
     * A null stored here stays null until sanitize replaces it with MOVE.
     */
    public void setArchivingStrategyType(ContentArchivingStrategyType archivingStrategyType) {
    	this.archivingStrategyType = archivingStrategyType;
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

	@Override
	public int compareTo(ContentArchivingSettingsPre620 o) {
		return name.compareTo(o.getName());
	}


	// Convenience Methods:

	// Page View:
	public boolean isPageViewTrackingOfAnyTypeEnabled() {
		// Page view has only one tracking type, so this is the same as the age flag.
		return pageViewTrackingByAgeEnabled;
	}

	// Page Expiration:
	public boolean isPageExpirationTrackingOfAnyTypeEnabled() {
		// The result is true when either expiration mode is on. For example, age off with label on
		// still gives true, and it is false only when both are off.
		return pageExpirationTrackingByAgeEnabled || pageExpirationTrackingByLabelEnabled;
	}

	// Page Archiving:
	public boolean isPageArchivingOfAnyTypeEnabled() {
		// The result is true if any of the three archiving triggers is on. The AND operator flag
		// plays no part here.
		return pageArchivingByViewAgeEnabled || pageArchivingByAgeEnabled || pageArchivingByLabelEnabled;
	}


	// Default Values:

    public void sanitize(final ConfluenceBandanaContext context, final String bandanaKey) {

    	// A global config whose bandanaKey doesn't end in ".0" and whose name is blank gets named "Unnamed"
		if (context.isGlobal() && !bandanaKey.endsWith(".0") && StringUtils.isBlank(name)) {
			// The key test is only reached in a global context because && short-circuits, so a
			// null bandanaKey is only dereferenced in global contexts. Non-global settings are
			// never renamed. For example, a global entry with key "x.3" and name "  " becomes
			// "Unnamed", while key "x.0" leaves the name blank.
			this.name = "Unnamed";
		}

		// Email Notifications on Page View:
		this.pageViewAlertAge = this.pageViewAlertAge > 0 ? this.pageViewAlertAge : DEFAULT_PAGE_VIEW_ALERT_AGE;
		// The line above keeps a positive age as it is and turns zero or a negative value into
		// 200: for example, 30 stays 30 and -5 becomes 200. This line only ever clears the flag.
		// It stays true only when the supervisor string has a non-whitespace character, so null,
		// "" or "  " with the flag set gives false.
		this.notifySupervisorOnPageView = StringUtils.isNotBlank(this.supervisorOnPageView) ? this.notifySupervisorOnPageView : false;

		// Email Notifications on Page Expiration:
		this.pageExpirationAlertAge = this.pageExpirationAlertAge > 0 ? this.pageExpirationAlertAge : DEFAULT_PAGE_EXPIRATION_ALERT_AGE;
		// These follow the same two rules as page view: a non-positive expiration age becomes 365,
		// and the supervisor flag is cleared when the supervisor is blank. Because every repair
		// only fixes invalid values, running sanitize twice gives the same result as running it
		// once.
		this.notifySupervisorOnPageExpiration = StringUtils.isNotBlank(this.supervisorOnPageExpiration) ? this.notifySupervisorOnPageExpiration : false;

		// Page Archiving Triggers:
		this.pageArchivingViewAge = this.pageArchivingViewAge > 0 ? this.pageArchivingViewAge : DEFAULT_PAGE_ARCHIVING_VIEW_AGE;
		// Each archiving age is repaired on its own: a view age of 0 becomes 390 and an age of -1
		// becomes 400. This happens whether or not the matching trigger flag is on. The steps
		// after this one clear the archiving supervisor flag when no supervisor is named and
		// replace a null strategy with MOVE.
		this.pageArchivingAge = this.pageArchivingAge > 0 ? this.pageArchivingAge : DEFAULT_PAGE_ARCHIVING_AGE;

		// Email Notifications on Page Archiving:
		this.notifySupervisorOnPageArchiving = StringUtils.isNotBlank(this.supervisorOnPageArchiving) ? this.notifySupervisorOnPageArchiving : false;

		// Archiving Strategy:
		this.archivingStrategyType = (this.archivingStrategyType != null) ? this.archivingStrategyType : DEFAULT_ARCHIVING_STRATEGY_TYPE;

	}

}
