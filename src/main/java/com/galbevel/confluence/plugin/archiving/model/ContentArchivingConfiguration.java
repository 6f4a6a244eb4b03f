/*
 * Holds one archiving configuration, which is either global, when it has no space key, or scoped
 * to one space. Its settings fall into three groups, page-view alerts, page-expiration alerts and
 * page archiving, and each group has enable flags, age thresholds, notification switches and a
 * supervisors string. Instances come from a stored ContentArchivingConfigurationAo through fromAo,
 * or from field defaults through createDefault. After that, setters change them freely, and
 * sanitize brings the ages, supervisor flags, global name and strategy back to usable values.
 * Ordering is by name, equality covers every field, and the hash covers only id and space key.
 */
package com.galbevel.confluence.plugin.archiving.model;

import com.google.common.base.Objects;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentArchivingConfigurationAo;
import com.galbevel.confluence.plugin.archiving.model.base.Identifiable;
import com.galbevel.confluence.plugin.archiving.model.type.ContentArchivingStrategyType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Mutable settings object that is compared by name, identified by an Integer id, and checked field
 * by field in equals.
 */
public class ContentArchivingConfiguration implements Comparable<ContentArchivingConfiguration>, Identifiable<Integer> {

    /**
     * Used as the initial pageViewAlertAge and restored by sanitize when that age is zero or
     * negative.
     */
    private static final long DEFAULT_PAGE_VIEW_ALERT_AGE = 200L;

    /**
     * Used as the initial pageExpirationAlertAge and restored by sanitize when that age is not
     * positive.
     */
    private static final long DEFAULT_PAGE_EXPIRATION_ALERT_AGE = 365L;

    /**
     * Used as the initial pageArchivingViewAge and restored by sanitize when that age is not
     * positive.
     */
    private static final long DEFAULT_PAGE_ARCHIVING_VIEW_AGE = 390L;

    /**
     * Used as the initial pageArchivingAge and restored by sanitize when that age is not positive.
     */
    private static final long DEFAULT_PAGE_ARCHIVING_AGE = 400L;

    /**
     * Initial strategy, which sanitize also restores when the strategy has been set to null.
     */
    private static final ContentArchivingStrategyType DEFAULT_ARCHIVING_STRATEGY_TYPE = ContentArchivingStrategyType.MOVE;

    /**
     * Boxed, so it can be null, and createDefault leaves it null; it feeds hashCode, so changing
     * it while the object sits in a hash-based collection makes that entry unreachable.
     */
    private Integer id;

    /**
     * A null value marks the configuration as global (see isGlobal), and any non-null value makes
     * it space scoped; it is also part of hashCode.
     */
    private String spaceKey;

    /**
     * Read by hasOverridingGlobalConfiguration and isOverriddenBy, where null means no overriding
     * global configuration is linked.
     */
    private Integer globalConfigurationId;

    /**
     * The sort key for compareTo; sanitize replaces it with "Unnamed" only for global
     * configurations whose name is blank.
     */
    private String name;

    private boolean globalRunsEnabled = false;

    /**
     * The only flag that isPageViewTrackingOfAnyTypeEnabled consults.
     */
    private boolean pageViewTrackingByAgeEnabled = true;

    /**
     * Threshold for the page-view group; sanitize replaces any value of zero or below with 200.
     */
    private long pageViewAlertAge = DEFAULT_PAGE_VIEW_ALERT_AGE;

    private boolean notifyAuthorOnPageView = false;

    private boolean notifyLastModifierOnPageView = false;

    private boolean notifySpaceAdminsOnPageView = true;

    private boolean notifySpaceCreatorOnPageView = true;

    private boolean notifySupervisorsOnPageView = false;

    /**
     * Free-form text that this class only tests for blankness: when it is blank, sanitize turns
     * notifySupervisorsOnPageView off.
     */
    private String supervisorsOnPageView = null;

    private boolean pageExpirationTrackingByAgeEnabled = true;

    private long pageExpirationAlertAge = DEFAULT_PAGE_EXPIRATION_ALERT_AGE;

    /**
     * Either this flag or the age flag is enough for isPageExpirationTrackingOfAnyTypeEnabled to
     * return true.
     */
    private boolean pageExpirationTrackingByLabelEnabled = true;

    private boolean notifyAuthorOnPageExpiration = true;

    private boolean notifyLastModifierOnPageExpiration = true;

    private boolean notifySpaceAdminsOnPageExpiration = true;

    private boolean notifySpaceCreatorOnPageExpiration = true;

    private boolean notifySupervisorsOnPageExpiration = false;

    /**
     * When blank, sanitize forces notifySupervisorsOnPageExpiration to false.
     */
    private String supervisorsOnPageExpiration = null;

    private boolean pageArchivingByViewAgeEnabled = false;

    private long pageArchivingViewAge = DEFAULT_PAGE_ARCHIVING_VIEW_AGE;

    /**
     * Only stored, copied and compared in this class; nothing here reads it to combine the
     * archiving conditions.
     */
    private boolean pageArchivingOperatorAnd = true;

    private boolean pageArchivingByAgeEnabled = false;

    private long pageArchivingAge = DEFAULT_PAGE_ARCHIVING_AGE;

    /**
     * One of the three flags that are ORed together in isPageArchivingOfAnyTypeEnabled.
     */
    private boolean pageArchivingByLabelEnabled = false;

    private boolean notifyAuthorOnPageArchiving = false;

    private boolean notifyLastModifierOnPageArchiving = false;

    private boolean notifySpaceAdminsOnPageArchiving = false;

    private boolean notifySpaceCreatorOnPageArchiving = false;

    private boolean notifySupervisorsOnPageArchiving = false;

    /**
     * When blank, sanitize forces notifySupervisorsOnPageArchiving to false.
     */
    private String supervisorsOnPageArchiving = null;

    /**
     * The constructor and setter accept null here; only sanitize puts the default back.
     */
    private ContentArchivingStrategyType archivingStrategyType = DEFAULT_ARCHIVING_STRATEGY_TYPE;

    private String pageArchivingActor = null;

    private boolean archiveSpaceHidden = true;

    private boolean archivingReasonRequired = false;

    /**
     * Copies every column of the stored object into a new instance, reading the getters in the
     * same positional order as the public constructor's parameters.
     */
    public static ContentArchivingConfiguration fromAo(final ContentArchivingConfigurationAo ao) {
        // Refuses a null source up front, so callers get an IllegalArgumentException instead of a
        // NullPointerException from the first getter call.
        if (ao == null) {
            throw new IllegalArgumentException("ContentArchivingConfigurationAo provided must not be null");
        }
        // Most of these arguments are booleans or longs next to others of the same type, so a
        // swapped pair still compiles and silently moves a value into the wrong field; keep this
        // list aligned with the constructor signature.
        return new ContentArchivingConfiguration(
                ao.getID(),
                ao.getSpaceKey(),
                ao.getGlobalConfigurationId(),
                ao.getName(),
                ao.getGlobalRunsEnabled(),
                ao.getPageViewTrackingByAgeEnabled(),
                ao.getPageViewAlertAge(),
                ao.getNotifyAuthorOnPageView(),
                ao.getNotifyLastModifierOnPageView(),
                ao.getNotifySpaceAdminsOnPageView(),
                ao.getNotifySpaceCreatorOnPageView(),
                ao.getNotifySupervisorsOnPageView(),
                ao.getSupervisorsOnPageView(),
                ao.getPageExpirationTrackingByAgeEnabled(),
                ao.getPageExpirationAlertAge(),
                ao.getPageExpirationTrackingByLabelEnabled(),
                ao.getNotifyAuthorOnPageExpiration(),
                ao.getNotifyLastModifierOnPageExpiration(),
                ao.getNotifySpaceAdminsOnPageExpiration(),
                ao.getNotifySpaceCreatorOnPageExpiration(),
                ao.getNotifySupervisorsOnPageExpiration(),
                ao.getSupervisorsOnPageExpiration(),
                ao.getPageArchivingByViewAgeEnabled(),
                ao.getPageArchivingViewAge(),
                ao.getPageArchivingOperatorAnd(),
                ao.getPageArchivingByAgeEnabled(),
                ao.getPageArchivingAge(),
                ao.getPageArchivingByLabelEnabled(),
                ao.getNotifyAuthorOnPageArchiving(),
                ao.getNotifyLastModifierOnPageArchiving(),
                ao.getNotifySpaceAdminsOnPageArchiving(),
                ao.getNotifySpaceCreatorOnPageArchiving(),
                ao.getNotifySupervisorsOnPageArchiving(),
                ao.getSupervisorsOnPageArchiving(),
                ao.getArchivingStrategyType(),
                ao.getPageArchivingActor(),
                ao.getArchiveSpaceHidden(),
                ao.getArchivingReasonRequired()
        );
    }

    /**
     * Converts each array element in order through the single-object fromAo; a null array fails at
     * aos.length, and a null element throws IllegalArgumentException.
     */
    public static List<ContentArchivingConfiguration> fromAo(final ContentArchivingConfigurationAo[] aos) {
        // Sized to the array length because the result gets exactly one entry per element, and an
        // empty array gives an empty list.
        final List<ContentArchivingConfiguration> result = new ArrayList<ContentArchivingConfiguration>(aos.length);
        for (final ContentArchivingConfigurationAo ao : aos) {
            result.add(ContentArchivingConfiguration.fromAo(ao));
        }
        return result;
    }

    /**
     * Returns an instance that holds only the field initializer values, so id, spaceKey,
     * globalConfigurationId and name are all null and isGlobal is true.
     */
    public static ContentArchivingConfiguration createDefault() {
        return new ContentArchivingConfiguration();
    }

    /**
     * Same defaults as createDefault(), but with the given space key, so a non-null key gives a
     * space-scoped configuration and a null key still gives a global one.
     */
    public static ContentArchivingConfiguration createDefault(final String spaceKey) {
        final ContentArchivingConfiguration contentArchivingConfiguration = new ContentArchivingConfiguration();
        contentArchivingConfiguration.setSpaceKey(spaceKey);
        return contentArchivingConfiguration;
    }

    /**
     * Private so that default instances can only be made through createDefault, which depends on
     * the field initializers for every setting.
     */
    private ContentArchivingConfiguration() {
    }

    /**
     * Assigns each argument straight to its field, with no defaulting or validation; zero ages,
     * null strategy and blank supervisors pass through unchanged until sanitize runs.
     */
    public ContentArchivingConfiguration(final Integer id,
        final String spaceKey,
        final Integer globalConfigurationId,
        final String name,
        final boolean globalRunsEnabled,
        final boolean pageViewTrackingByAgeEnabled,
        final long pageViewAlertAge,
        final boolean notifyAuthorOnPageView,
        final boolean notifyLastModifierOnPageView,
        final boolean notifySpaceAdminsOnPageView,
        final boolean notifySpaceCreatorOnPageView,
        final boolean notifySupervisorsOnPageView,
        final String supervisorsOnPageView,
        final boolean pageExpirationTrackingByAgeEnabled,
        final long pageExpirationAlertAge,
        final boolean pageExpirationTrackingByLabelEnabled,
        final boolean notifyAuthorOnPageExpiration,
        final boolean notifyLastModifierOnPageExpiration,
        final boolean notifySpaceAdminsOnPageExpiration,
        final boolean notifySpaceCreatorOnPageExpiration,
        final boolean notifySupervisorsOnPageExpiration,
        final String supervisorsOnPageExpiration,
        final boolean pageArchivingByViewAgeEnabled,
        final long pageArchivingViewAge,
        final boolean pageArchivingOperatorAnd,
        final boolean pageArchivingByAgeEnabled,
        final long pageArchivingAge,
        final boolean pageArchivingByLabelEnabled,
        final boolean notifyAuthorOnPageArchiving,
        final boolean notifyLastModifierOnPageArchiving,
        final boolean notifySpaceAdminsOnPageArchiving,
        final boolean notifySpaceCreatorOnPageArchiving,
        final boolean notifySupervisorsOnPageArchiving,
        final String supervisorsOnPageArchiving,
        final ContentArchivingStrategyType archivingStrategyType,
        final String pageArchivingActor,
        final boolean archiveSpaceHidden,
        final boolean archivingReasonRequired) {

        // Identity fields come first; together with spaceKey, id decides hashCode.
        this.id = id;
        this.spaceKey = spaceKey;
        this.globalConfigurationId = globalConfigurationId;
        this.name = name;

        this.globalRunsEnabled = globalRunsEnabled;

        this.pageViewTrackingByAgeEnabled = pageViewTrackingByAgeEnabled;
        this.pageViewAlertAge = pageViewAlertAge;
        this.notifyAuthorOnPageView = notifyAuthorOnPageView;
        this.notifyLastModifierOnPageView = notifyLastModifierOnPageView;
        this.notifySpaceAdminsOnPageView = notifySpaceAdminsOnPageView;
        this.notifySpaceCreatorOnPageView = notifySpaceCreatorOnPageView;
        this.notifySupervisorsOnPageView = notifySupervisorsOnPageView;
        this.supervisorsOnPageView = supervisorsOnPageView;

        this.pageExpirationTrackingByAgeEnabled = pageExpirationTrackingByAgeEnabled;
        this.pageExpirationAlertAge = pageExpirationAlertAge;
        this.pageExpirationTrackingByLabelEnabled = pageExpirationTrackingByLabelEnabled;
        this.notifyAuthorOnPageExpiration = notifyAuthorOnPageExpiration;
        this.notifyLastModifierOnPageExpiration = notifyLastModifierOnPageExpiration;
        this.notifySpaceAdminsOnPageExpiration = notifySpaceAdminsOnPageExpiration;
        this.notifySpaceCreatorOnPageExpiration = notifySpaceCreatorOnPageExpiration;
        this.notifySupervisorsOnPageExpiration = notifySupervisorsOnPageExpiration;
        this.supervisorsOnPageExpiration = supervisorsOnPageExpiration;

        this.pageArchivingByViewAgeEnabled = pageArchivingByViewAgeEnabled;
        this.pageArchivingViewAge = pageArchivingViewAge;
        this.pageArchivingOperatorAnd = pageArchivingOperatorAnd;
        this.pageArchivingByAgeEnabled = pageArchivingByAgeEnabled;
        this.pageArchivingAge = pageArchivingAge;
        this.pageArchivingByLabelEnabled = pageArchivingByLabelEnabled;
        this.notifyAuthorOnPageArchiving = notifyAuthorOnPageArchiving;
        this.notifyLastModifierOnPageArchiving = notifyLastModifierOnPageArchiving;
        this.notifySpaceAdminsOnPageArchiving = notifySpaceAdminsOnPageArchiving;
        this.notifySpaceCreatorOnPageArchiving = notifySpaceCreatorOnPageArchiving;
        this.notifySupervisorsOnPageArchiving = notifySupervisorsOnPageArchiving;
        this.supervisorsOnPageArchiving = supervisorsOnPageArchiving;
        // A null argument here is stored as null; sanitize later swaps it for MOVE.
        this.archivingStrategyType = archivingStrategyType;
        this.pageArchivingActor = pageArchivingActor;
        this.archiveSpaceHidden = archiveSpaceHidden;
        this.archivingReasonRequired = archivingReasonRequired;
    }

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Changing the id of an instance already stored in a HashSet or as a HashMap key changes its
     * hash code, and the entry can no longer be found.
     */
    public void setId(final Integer id) {
        this.id = id;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    /**
     * Flips the result of isGlobal and isSpaceScoped, and changes hashCode, so the hash-collection
     * rule for setId applies here as well.
     */
    public void setSpaceKey(final String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public Integer getGlobalConfigurationId() {
        return globalConfigurationId;
    }

    public void setGlobalConfigurationId(final Integer globalConfigurationId) {
        this.globalConfigurationId = globalConfigurationId;
    }

    public String getName() {
        return name;
    }

    /**
     * Changes the sort position under compareTo, so re-sort any sorted collection that holds this
     * instance after calling it.
     */
    public void setName(final String name) {
        this.name = name;
    }

    public boolean isGlobalRunsEnabled() {
        return globalRunsEnabled;
    }

    public void setGlobalRunsEnabled(final boolean globalRunsEnabled) {
        this.globalRunsEnabled = globalRunsEnabled;
    }

    public boolean isPageViewTrackingByAgeEnabled() {
        return pageViewTrackingByAgeEnabled;
    }

    public void setPageViewTrackingByAgeEnabled(final boolean pageViewTrackingByAgeEnabled) {
        this.pageViewTrackingByAgeEnabled = pageViewTrackingByAgeEnabled;
    }

    public long getPageViewAlertAge() {
        return pageViewAlertAge;
    }

    /**
     * Accepts any long, including zero or negative values; they are corrected only when sanitize
     * is called.
     */
    public void setPageViewAlertAge(final long pageViewAlertAge) {
        this.pageViewAlertAge = pageViewAlertAge;
    }

    public boolean isNotifyAuthorOnPageView() {
        return notifyAuthorOnPageView;
    }

    public void setNotifyAuthorOnPageView(final boolean notifyAuthorOnPageView) {
        this.notifyAuthorOnPageView = notifyAuthorOnPageView;
    }

    public boolean isNotifyLastModifierOnPageView() {
        return notifyLastModifierOnPageView;
    }

    public void setNotifyLastModifierOnPageView(final boolean notifyLastModifierOnPageView) {
        this.notifyLastModifierOnPageView = notifyLastModifierOnPageView;
    }

    public boolean isNotifySpaceAdminsOnPageView() {
        return notifySpaceAdminsOnPageView;
    }

    public void setNotifySpaceAdminsOnPageView(final boolean notifySpaceAdminsOnPageView) {
        this.notifySpaceAdminsOnPageView = notifySpaceAdminsOnPageView;
    }

    public boolean isNotifySpaceCreatorOnPageView() {
        return notifySpaceCreatorOnPageView;
    }

    public void setNotifySpaceCreatorOnPageView(final boolean notifySpaceCreatorOnPageView) {
        this.notifySpaceCreatorOnPageView = notifySpaceCreatorOnPageView;
    }

    public boolean isNotifySupervisorsOnPageView() {
        return notifySupervisorsOnPageView;
    }

    public void setNotifySupervisorsOnPageView(final boolean notifySupervisorsOnPageView) {
        this.notifySupervisorsOnPageView = notifySupervisorsOnPageView;
    }

    public String getSupervisorsOnPageView() {
        return supervisorsOnPageView;
    }

    /**
     * Setting a blank value does not clear notifySupervisorsOnPageView by itself; sanitize does
     * that.
     */
    public void setSupervisorsOnPageView(final String supervisorsOnPageView) {
        this.supervisorsOnPageView = supervisorsOnPageView;
    }

    public boolean isPageExpirationTrackingByAgeEnabled() {
        return pageExpirationTrackingByAgeEnabled;
    }

    public void setPageExpirationTrackingByAgeEnabled(final boolean pageExpirationTrackingByAgeEnabled) {
        this.pageExpirationTrackingByAgeEnabled = pageExpirationTrackingByAgeEnabled;
    }

    public long getPageExpirationAlertAge() {
        return pageExpirationAlertAge;
    }

    /**
     * Not validated here; sanitize maps values of zero or below back to 365.
     */
    public void setPageExpirationAlertAge(final long pageExpirationAlertAge) {
        this.pageExpirationAlertAge = pageExpirationAlertAge;
    }

    public boolean isPageExpirationTrackingByLabelEnabled() {
        return pageExpirationTrackingByLabelEnabled;
    }

    public void setPageExpirationTrackingByLabelEnabled(final boolean pageExpirationTrackingByLabelEnabled) {
        this.pageExpirationTrackingByLabelEnabled = pageExpirationTrackingByLabelEnabled;
    }

    public boolean isNotifyAuthorOnPageExpiration() {
        return notifyAuthorOnPageExpiration;
    }

    public void setNotifyAuthorOnPageExpiration(final boolean notifyAuthorOnPageExpiration) {
        this.notifyAuthorOnPageExpiration = notifyAuthorOnPageExpiration;
    }

    public boolean isNotifyLastModifierOnPageExpiration() {
        return notifyLastModifierOnPageExpiration;
    }

    public void setNotifyLastModifierOnPageExpiration(final boolean notifyLastModifierOnPageExpiration) {
        this.notifyLastModifierOnPageExpiration = notifyLastModifierOnPageExpiration;
    }

    public boolean isNotifySpaceAdminsOnPageExpiration() {
        return notifySpaceAdminsOnPageExpiration;
    }

    public void setNotifySpaceAdminsOnPageExpiration(final boolean notifySpaceAdminsOnPageExpiration) {
        this.notifySpaceAdminsOnPageExpiration = notifySpaceAdminsOnPageExpiration;
    }

    public boolean isNotifySpaceCreatorOnPageExpiration() {
        return notifySpaceCreatorOnPageExpiration;
    }

    public void setNotifySpaceCreatorOnPageExpiration(final boolean notifySpaceCreatorOnPageExpiration) {
        this.notifySpaceCreatorOnPageExpiration = notifySpaceCreatorOnPageExpiration;
    }

    public boolean isNotifySupervisorsOnPageExpiration() {
        return notifySupervisorsOnPageExpiration;
    }

    public void setNotifySupervisorsOnPageExpiration(final boolean notifySupervisorsOnPageExpiration) {
        this.notifySupervisorsOnPageExpiration = notifySupervisorsOnPageExpiration;
    }

    public String getSupervisorsOnPageExpiration() {
        return supervisorsOnPageExpiration;
    }

    public void setSupervisorsOnPageExpiration(final String supervisorsOnPageExpiration) {
        this.supervisorsOnPageExpiration = supervisorsOnPageExpiration;
    }

    public boolean isPageArchivingByViewAgeEnabled() {
        return pageArchivingByViewAgeEnabled;
    }

    public void setPageArchivingByViewAgeEnabled(final boolean pageArchivingByViewAgeEnabled) {
        this.pageArchivingByViewAgeEnabled = pageArchivingByViewAgeEnabled;
    }

    public long getPageArchivingViewAge() {
        return pageArchivingViewAge;
    }

    /**
     * Not validated here; sanitize maps values of zero or below back to 390.
     */
    public void setPageArchivingViewAge(final long pageArchivingViewAge) {
        this.pageArchivingViewAge = pageArchivingViewAge;
    }

    public boolean isPageArchivingOperatorAnd() {
        return pageArchivingOperatorAnd;
    }

    public void setPageArchivingOperatorAnd(final boolean pageArchivingOperatorAnd) {
        this.pageArchivingOperatorAnd = pageArchivingOperatorAnd;
    }

    public boolean isPageArchivingByAgeEnabled() {
        return pageArchivingByAgeEnabled;
    }

    public void setPageArchivingByAgeEnabled(final boolean pageArchivingByAgeEnabled) {
        this.pageArchivingByAgeEnabled = pageArchivingByAgeEnabled;
    }

    public long getPageArchivingAge() {
        return pageArchivingAge;
    }

    /**
     * Not validated here; sanitize maps values of zero or below back to 400.
     */
    public void setPageArchivingAge(final long pageArchivingAge) {
        this.pageArchivingAge = pageArchivingAge;
    }

    public boolean isPageArchivingByLabelEnabled() {
        return pageArchivingByLabelEnabled;
    }

    public void setPageArchivingByLabelEnabled(final boolean pageArchivingByLabelEnabled) {
        this.pageArchivingByLabelEnabled = pageArchivingByLabelEnabled;
    }

    public boolean isNotifyAuthorOnPageArchiving() {
        return notifyAuthorOnPageArchiving;
    }

    public void setNotifyAuthorOnPageArchiving(final boolean notifyAuthorOnPageArchiving) {
        this.notifyAuthorOnPageArchiving = notifyAuthorOnPageArchiving;
    }

    public boolean isNotifyLastModifierOnPageArchiving() {
        return notifyLastModifierOnPageArchiving;
    }

    public void setNotifyLastModifierOnPageArchiving(final boolean notifyLastModifierOnPageArchiving) {
        this.notifyLastModifierOnPageArchiving = notifyLastModifierOnPageArchiving;
    }

    public boolean isNotifySpaceAdminsOnPageArchiving() {
        return notifySpaceAdminsOnPageArchiving;
    }

    public void setNotifySpaceAdminsOnPageArchiving(final boolean notifySpaceAdminsOnPageArchiving) {
        this.notifySpaceAdminsOnPageArchiving = notifySpaceAdminsOnPageArchiving;
    }

    public boolean isNotifySpaceCreatorOnPageArchiving() {
        return notifySpaceCreatorOnPageArchiving;
    }

    public void setNotifySpaceCreatorOnPageArchiving(final boolean notifySpaceCreatorOnPageArchiving) {
        this.notifySpaceCreatorOnPageArchiving = notifySpaceCreatorOnPageArchiving;
    }

    public boolean isNotifySupervisorsOnPageArchiving() {
        return notifySupervisorsOnPageArchiving;
    }

    public void setNotifySupervisorsOnPageArchiving(final boolean notifySupervisorsOnPageArchiving) {
        this.notifySupervisorsOnPageArchiving = notifySupervisorsOnPageArchiving;
    }

    public String getSupervisorsOnPageArchiving() {
        return supervisorsOnPageArchiving;
    }

    public void setSupervisorsOnPageArchiving(final String supervisorsOnPageArchiving) {
        this.supervisorsOnPageArchiving = supervisorsOnPageArchiving;
    }

    public ContentArchivingStrategyType getArchivingStrategyType() {
        return archivingStrategyType;
    }

    /**
     * Accepts null, which getArchivingStrategyType will return until sanitize restores the
     * default.
     */
    public void setArchivingStrategyType(final ContentArchivingStrategyType archivingStrategyType) {
        this.archivingStrategyType = archivingStrategyType;
    }

    public String getPageArchivingActor() {
        return pageArchivingActor;
    }

    public void setPageArchivingActor(final String pageArchivingActor) {
        this.pageArchivingActor = pageArchivingActor;
    }

    public boolean isArchiveSpaceHidden() {
        return archiveSpaceHidden;
    }

    public void setArchiveSpaceHidden(final boolean archiveSpaceHidden) {
        this.archiveSpaceHidden = archiveSpaceHidden;
    }

    public boolean isArchivingReasonRequired() {
        return archivingReasonRequired;
    }

    public void setArchivingReasonRequired(final boolean archivingReasonRequired) {
        this.archivingReasonRequired = archivingReasonRequired;
    }

    /**
     * Orders alphabetically by name using String.compareTo, which is case-sensitive; both this
     * name and the other one must be non-null, or the call throws NullPointerException.
     */
    @Override
    public int compareTo(final ContentArchivingConfiguration o) {
        return name.compareTo(o.getName());
    }

    /**
     * A configuration counts as global exactly when it has no space key, so createDefault()
     * produces a global one.
     */
    public boolean isGlobal() {
        return spaceKey == null;
    }

    /**
     * The exact complement of isGlobal, so every instance is either global or space scoped and
     * never both.
     */
    public boolean isSpaceScoped() {
        return !isGlobal();
    }

    /**
     * True as soon as a global configuration id is linked, whatever its value.
     */
    public boolean hasOverridingGlobalConfiguration() {
        return getGlobalConfigurationId() != null;
    }

    /**
     * Tests the null case first so that equals is never called on null; a null argument therefore
     * always gives false. For example, with a stored id of 7, an argument of 7 gives true and an
     * argument of 8 gives false.
     */
    public boolean isOverriddenBy(final Integer globalConfigurationId) {
        return getGlobalConfigurationId() != null && getGlobalConfigurationId().equals(globalConfigurationId);
    }

    /**
     * The page-view group has a single trigger, so this simply forwards the age flag.
     */
    public boolean isPageViewTrackingOfAnyTypeEnabled() {
        return isPageViewTrackingByAgeEnabled();
    }

    /**
     * True when expiration tracking by age or by label is on; with both flags off, it is false.
     */
    public boolean isPageExpirationTrackingOfAnyTypeEnabled() {
        return isPageExpirationTrackingByAgeEnabled() || isPageExpirationTrackingByLabelEnabled();
    }

    /**
     * True when at least one of the three archiving triggers is on, so the archiving group is
     * inactive only when all three flags are false.
     */
    public boolean isPageArchivingOfAnyTypeEnabled() {
        return isPageArchivingByViewAgeEnabled() || isPageArchivingByAgeEnabled() || isPageArchivingByLabelEnabled();
    }

    /**
     * Normalizes values from user input in place and keeps the other settings as they are; it is
     * not idempotent with respect to later setters, so call it after the last change.
     */
    public void sanitize() {
        // Ensure global configurations always have a name
        if (isGlobal() && StringUtils.isBlank(name)) {
            // The check uses isGlobal, so setting the space key before calling sanitize decides
            // whether a blank name gets replaced; a space-scoped configuration may keep a blank or
            // null name.
            name = "Unnamed";
        }
        // Sanitize page view section inputs
        pageViewAlertAge = pageViewAlertAge > 0 ? pageViewAlertAge : DEFAULT_PAGE_VIEW_ALERT_AGE;
        // A supervisor notification only survives when there is someone to notify: for example,
        // true with supervisors "  " becomes false, and true with a non-blank string stays true.
        notifySupervisorsOnPageView = StringUtils.isNotBlank(supervisorsOnPageView) && notifySupervisorsOnPageView;
        // Sanitize page expiration section inputs
        pageExpirationAlertAge = pageExpirationAlertAge > 0 ? pageExpirationAlertAge : DEFAULT_PAGE_EXPIRATION_ALERT_AGE;
        // Same rule as for page views: a blank or null supervisors string turns this notification
        // off.
        notifySupervisorsOnPageExpiration = StringUtils.isNotBlank(supervisorsOnPageExpiration) && notifySupervisorsOnPageExpiration;
        // Sanitize page archiving section inputs
        pageArchivingViewAge = pageArchivingViewAge > 0 ? pageArchivingViewAge : DEFAULT_PAGE_ARCHIVING_VIEW_AGE;
        // For example, 0 and -5 both become 400, and 30 stays 30.
        pageArchivingAge = pageArchivingAge > 0 ? pageArchivingAge : DEFAULT_PAGE_ARCHIVING_AGE;
        // Same rule as the other two groups, applied to the archiving supervisors.
        notifySupervisorsOnPageArchiving = StringUtils.isNotBlank(supervisorsOnPageArchiving) && notifySupervisorsOnPageArchiving;
        // Ensure archiving strategy type is always set
        archivingStrategyType = archivingStrategyType != null ? archivingStrategyType : DEFAULT_ARCHIVING_STRATEGY_TYPE;
    }

    /**
     * Prints only the identifying fields and the name, without the per-group settings.
     */
    @Override
    public String toString() {
        return "ContentArchivingConfiguration{" +
                "id=" + id +
                ", spaceKey='" + spaceKey + '\'' +
                ", globalConfigurationId=" + globalConfigurationId +
                ", name='" + name + '\'' +
                '}';
    }

    /**
     * Hashes only id and spaceKey; equals compares both of these as well, so equal instances
     * always share a hash code, while instances that differ only in other settings collide without
     * being equal.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(id, spaceKey);
    }

    @Override
    public boolean equals(final Object o) {
        // A null argument is never equal, which also keeps the getClass call below from failing.
        if (o == null) {
            return false;
        }
        // Uses getClass instead of instanceof, so an instance of a subclass is never equal to a
        // plain instance, even when every field matches.
        if (getClass() != o.getClass()) {
            return false;
        }
        final ContentArchivingConfiguration other = (ContentArchivingConfiguration) o;
        // Compares every field; the Guava Objects.equal calls handle null references and autobox
        // the primitives, so a single differing flag or age makes the whole result false.
        return Objects.equal(id, other.id) && Objects.equal(spaceKey, other.spaceKey) &&
                Objects.equal(globalConfigurationId, other.globalConfigurationId) &&
                Objects.equal(name, other.name) &&
                Objects.equal(globalRunsEnabled, other.globalRunsEnabled) &&
                Objects.equal(pageViewTrackingByAgeEnabled, other.pageViewTrackingByAgeEnabled) &&
                Objects.equal(pageViewAlertAge, other.pageViewAlertAge) &&
                Objects.equal(notifyAuthorOnPageView, other.notifyAuthorOnPageView) &&
                Objects.equal(notifyLastModifierOnPageView, other.notifyLastModifierOnPageView) &&
                Objects.equal(notifySpaceAdminsOnPageView, other.notifySpaceAdminsOnPageView) &&
                Objects.equal(notifySpaceCreatorOnPageView, other.notifySpaceCreatorOnPageView) &&
                Objects.equal(notifySupervisorsOnPageView, other.notifySupervisorsOnPageView) &&
                Objects.equal(supervisorsOnPageView, other.supervisorsOnPageView) &&
                Objects.equal(pageExpirationTrackingByAgeEnabled, other.pageExpirationTrackingByAgeEnabled) &&
                Objects.equal(pageExpirationAlertAge, other.pageExpirationAlertAge) &&
                Objects.equal(pageExpirationTrackingByLabelEnabled, other.pageExpirationTrackingByLabelEnabled) &&
                Objects.equal(notifyAuthorOnPageExpiration, other.notifyAuthorOnPageExpiration) &&
                Objects.equal(notifyLastModifierOnPageExpiration, other.notifyLastModifierOnPageExpiration) &&
                Objects.equal(notifySpaceAdminsOnPageExpiration, other.notifySpaceAdminsOnPageExpiration) &&
                Objects.equal(notifySpaceCreatorOnPageExpiration, other.notifySpaceCreatorOnPageExpiration) &&
                Objects.equal(notifySupervisorsOnPageExpiration, other.notifySupervisorsOnPageExpiration) &&
                Objects.equal(supervisorsOnPageExpiration, other.supervisorsOnPageExpiration) &&
                Objects.equal(pageArchivingByViewAgeEnabled, other.pageArchivingByViewAgeEnabled) &&
                Objects.equal(pageArchivingViewAge, other.pageArchivingViewAge) &&
                Objects.equal(pageArchivingOperatorAnd, other.pageArchivingOperatorAnd) &&
                Objects.equal(pageArchivingByAgeEnabled, other.pageArchivingByAgeEnabled) &&
                Objects.equal(pageArchivingAge, other.pageArchivingAge) &&
                Objects.equal(pageArchivingByLabelEnabled, other.pageArchivingByLabelEnabled) &&
                Objects.equal(notifyAuthorOnPageArchiving, other.notifyAuthorOnPageArchiving) &&
                Objects.equal(notifyLastModifierOnPageArchiving, other.notifyLastModifierOnPageArchiving) &&
                Objects.equal(notifySpaceAdminsOnPageArchiving, other.notifySpaceAdminsOnPageArchiving) &&
                Objects.equal(notifySpaceCreatorOnPageArchiving, other.notifySpaceCreatorOnPageArchiving) &&
                Objects.equal(notifySupervisorsOnPageArchiving, other.notifySupervisorsOnPageArchiving) &&
                Objects.equal(supervisorsOnPageArchiving, other.supervisorsOnPageArchiving) &&
                Objects.equal(archivingStrategyType, other.archivingStrategyType) &&
                Objects.equal(pageArchivingActor, other.pageArchivingActor) &&
                Objects.equal(archiveSpaceHidden, other.archiveSpaceHidden) &&
                Objects.equal(archivingReasonRequired, other.archivingReasonRequired);

    }
}
