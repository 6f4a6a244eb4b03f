/*
 * Web action that shows, edits and saves one archiving configuration, either a global one or the
 * one for the space in `key`. The request setters write straight into `configuration`, which
 * starts as a default instance. Each checkbox group arrives as one string, and every flag in it is
 * set from whether that string contains the flag's token. doView loads the configuration resolved
 * for the space. doUpdate replaces `configuration` with the stored one, or with a fresh default
 * for a new global one, so values the setters bound before it are dropped on that path. doSave
 * stores whatever the setters built up.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.confluence.xwork.FlashScope;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.type.ContentArchivingStrategyType;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleActorHelper;
import com.galbevel.confluence.plugin.archiving.web.annotation.TrustedActionMethod;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractArchivingAction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class ConfigureArchivingAction extends AbstractArchivingAction {

	private ContentArchivingConfigurationManager contentArchivingConfigurationManager;

	private ContentLifecycleActorHelper contentLifecycleActorHelper;

	/**
	 * Bound from the request's atl_token parameter and never read back; doSave only checks that it
	 * is not null.
	 */
	private String atl_token = null;

	/**
	 * Kept next to configuration's own id, so getId returns the requested id even after doUpdate
	 * replaces the configuration.
	 */
	private Integer id;

	/**
	 * Set only by doView; null on every other path.
	 */
	private ContentArchivingConfiguration resolvedConfiguration = null;

	/**
	 * Starts as a default so that the setters, in any order, have an object to write into before
	 * doSave stores it.
	 */
	private ContentArchivingConfiguration configuration = ContentArchivingConfiguration.createDefault();

	/**
	 * Stays null until doUpdate runs, and doUpdate sets it to null for global scope.
	 */
	private Map<Integer, ContentArchivingConfiguration> globalConfigurations;

	public void setContentArchivingConfigurationManager(
			ContentArchivingConfigurationManager contentArchivingConfigurationManager) {
		this.contentArchivingConfigurationManager = contentArchivingConfigurationManager;
	}

	@Override
	public void setContentLifecycleActorHelper(ContentLifecycleActorHelper contentLifecycleActorHelper) {
		super.setContentLifecycleActorHelper(contentLifecycleActorHelper);
		// A copy is kept here as well as in the superclass because getPageArchivingActorCandidates
		// reads it.
		this.contentLifecycleActorHelper = contentLifecycleActorHelper;
	}

	public ContentArchivingConfiguration getResolvedConfiguration() {
		return resolvedConfiguration;
	}

	public ContentArchivingConfiguration getConfiguration() {
		return configuration;
	}

	public Map<Integer, ContentArchivingConfiguration> getGlobalConfigurations() {
		return globalConfigurations;
	}

	public List<ContentArchivingStrategyType> getArchivingStrategyTypes() {
		return Arrays.asList(ContentArchivingStrategyType.values());
	}

	public Set<String> getPageArchivingActorCandidates() {
		return contentLifecycleActorHelper.findArchivingActorCandidateNames();
	}

	public void setAtl_token(String atl_token) {
		this.atl_token = atl_token;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
		// Also copied onto the configuration, so a save goes to the same id the form was opened
		// with.
		this.configuration.setId(id);
	}

	public void setGlobalConfigurationId(Integer globalConfigurationId) {
		this.configuration.setGlobalConfigurationId(globalConfigurationId);
	}

	public void setName(String name) {
		// A blank or whitespace-only name becomes null rather than an empty string.
		this.configuration.setName(StringUtils.trimToNull(name));
	}

	public void setBaseBehaviour(String behaviour) {
		// StringUtils.contains returns false for a null string, so a missing parameter turns the
		// flag off.
		this.configuration.setGlobalRunsEnabled(StringUtils.contains(behaviour, "globalRunsEnabled"));
	}

	public void setPageViewTrackingBehaviour(String behaviour) {
		// Every token is a plain substring test on the whole value, so each token must not occur
		// inside another. For example, "pageArchivingByAgeEnabled" does not occur inside
		// "pageArchivingByViewAgeEnabled", so the two flags stay separate.
		this.configuration
				.setPageViewTrackingByAgeEnabled(StringUtils.contains(behaviour, "pageViewTrackingByAgeEnabled"));
		this.configuration.setNotifyAuthorOnPageView(StringUtils.contains(behaviour, "notifyAuthorOnPageView"));
		this.configuration
				.setNotifyLastModifierOnPageView(StringUtils.contains(behaviour, "notifyLastModifierOnPageView"));
		this.configuration.setNotifySpaceAdminsOnPageView(StringUtils.contains(behaviour, "notifySpaceAdminsOnPageView"));
		this.configuration
				.setNotifySpaceCreatorOnPageView(StringUtils.contains(behaviour, "notifySpaceCreatorOnPageView"));
		this.configuration.setNotifySupervisorsOnPageView(StringUtils.contains(behaviour, "notifySupervisorsOnPageView"));
	}

	public void setPageViewAlertAge(long pageViewAlertAge) {
		this.configuration.setPageViewAlertAge(pageViewAlertAge);
	}

	public void setSupervisorsOnPageView(String supervisorsOnPageView) {
		this.configuration.setSupervisorsOnPageView(sanitizeUserNamesCsv(supervisorsOnPageView));
	}

	public void setPageExpirationTrackingBehaviour(String behaviour) {
		this.configuration.setPageExpirationTrackingByAgeEnabled(StringUtils.contains(behaviour,
				"pageExpirationTrackingByAgeEnabled"));
		this.configuration.setPageExpirationTrackingByLabelEnabled(StringUtils.contains(behaviour,
				"pageExpirationTrackingByLabelEnabled"));
		this.configuration
				.setNotifyAuthorOnPageExpiration(StringUtils.contains(behaviour, "notifyAuthorOnPageExpiration"));
		this.configuration.setNotifyLastModifierOnPageExpiration(StringUtils.contains(behaviour,
				"notifyLastModifierOnPageExpiration"));
		this.configuration.setNotifySpaceAdminsOnPageExpiration(StringUtils.contains(behaviour,
				"notifySpaceAdminsOnPageExpiration"));
		this.configuration.setNotifySpaceCreatorOnPageExpiration(StringUtils.contains(behaviour,
				"notifySpaceCreatorOnPageExpiration"));
		this.configuration.setNotifySupervisorsOnPageExpiration(StringUtils.contains(behaviour,
				"notifySupervisorsOnPageExpiration"));
	}

	public void setPageExpirationAlertAge(long pageExpirationAlertAge) {
		this.configuration.setPageExpirationAlertAge(pageExpirationAlertAge);
	}

	public void setSupervisorsOnPageExpiration(String supervisorsOnPageExpiration) {
		this.configuration.setSupervisorsOnPageExpiration(sanitizeUserNamesCsv(supervisorsOnPageExpiration));
	}

	public void setPageArchivingBehaviour(String behaviour) {
		this.configuration.setPageArchivingByViewAgeEnabled(StringUtils.contains(behaviour,
				"pageArchivingByViewAgeEnabled"));
		// The flag is true only when the value contains the token with its "_and" suffix; in every
		// other case it is set to false.
		this.configuration.setPageArchivingOperatorAnd(StringUtils.contains(behaviour, "pageArchivingOperatorAnd_and"));
		this.configuration.setPageArchivingByAgeEnabled(StringUtils.contains(behaviour, "pageArchivingByAgeEnabled"));
		this.configuration.setPageArchivingByLabelEnabled(StringUtils.contains(behaviour, "pageArchivingByLabelEnabled"));
		this.configuration.setNotifyAuthorOnPageArchiving(StringUtils.contains(behaviour, "notifyAuthorOnPageArchiving"));
		this.configuration.setNotifyLastModifierOnPageArchiving(StringUtils.contains(behaviour,
				"notifyLastModifierOnPageArchiving"));
		this.configuration.setNotifySpaceAdminsOnPageArchiving(StringUtils.contains(behaviour,
				"notifySpaceAdminsOnPageArchiving"));
		this.configuration.setNotifySpaceCreatorOnPageArchiving(StringUtils.contains(behaviour,
				"notifySpaceCreatorOnPageArchiving"));
		this.configuration.setNotifySupervisorsOnPageArchiving(StringUtils.contains(behaviour,
				"notifySupervisorsOnPageArchiving"));
		// The archive-space visibility and archiving-reason flags come from this same checkbox
		// group.
		this.configuration.setArchiveSpaceHidden(StringUtils.contains(behaviour, "archiveSpaceHidden"));
		this.configuration.setArchivingReasonRequired(StringUtils.contains(behaviour, "archivingReasonRequired"));
	}

	public void setPageArchivingViewAge(long pageArchivingViewAge) {
		this.configuration.setPageArchivingViewAge(pageArchivingViewAge);
	}

	public void setPageArchivingAge(long pageArchivingAge) {
		this.configuration.setPageArchivingAge(pageArchivingAge);
	}

	public void setSupervisorsOnPageArchiving(String supervisorsOnPageArchiving) {
		this.configuration.setSupervisorsOnPageArchiving(sanitizeUserNamesCsv(supervisorsOnPageArchiving));
	}

	public void setArchivingStrategyType(String archivingStrategyType) {
		// Enum.valueOf needs the exact constant name: an unknown name throws
		// IllegalArgumentException and a null name throws NullPointerException.
		this.configuration.setArchivingStrategyType(ContentArchivingStrategyType.valueOf(archivingStrategyType));
	}

	public void setPageArchivingActor(String pageArchivingActor) {
		// A blank actor becomes null.
		this.configuration.setPageArchivingActor(StringUtils.trimToNull(pageArchivingActor));
	}

	public String doView() {
		this.resolvedConfiguration = this.contentArchivingConfigurationManager.findResolvedConfiguration(key);
		return "view";
	}

	@TrustedActionMethod
	public String doUpdate() {
		// For global scope, an id loads that stored global configuration, and no id starts a new
		// default one. For space scope, the configuration is looked up by the space key.
		if (isGlobal()) {
			this.configuration = this.id != null ? this.contentArchivingConfigurationManager.findGlobalConfiguration(id)
					: ContentArchivingConfiguration.createDefault();
		} else {
			this.configuration = this.contentArchivingConfigurationManager.findSpaceScopedConfiguration(key);
		}
		// Only a space-scoped form gets the global configurations, taken from the manager and
		// turned into a map by ModelUtils.getIdentityMap.
		this.globalConfigurations = isGlobal() ? null : ModelUtils.getIdentityMap(this.contentArchivingConfigurationManager
				.findGlobalConfigurations());
		reloadArchiveSpace();
		return INPUT;
	}

	@TrustedActionMethod
	public String doSave() {
		// With no token, a flash error is queued, ERROR is returned and nothing is saved.
		if (atl_token == null) {
			FlashScope
					.put(FLASH_ERROR_MESSAGE_KEY,
							"You changes have not been saved, because your Confluence session has expired in the meanwhile.");
			return ERROR;
		}
		if (!isGlobal()) {
			// Only space-scoped configurations are tied to `key`; a global one keeps whatever
			// space key the setters left on it.
			this.configuration.setSpaceKey(key);
		}
		this.contentArchivingConfigurationManager.saveConfiguration(configuration);
		// Configurations of deleted spaces are purged after every save.
		this.contentArchivingConfigurationManager.purgeDeletedSpaceConfigurations();
		return SUCCESS;
	}

	/**
	 * Splits on commas, trims each piece, drops empty pieces, and removes duplicates and sorts the
	 * rest through a TreeSet. Example: " bob, alice,,bob " splits into " bob", " alice", "", "bob
	 * "; these trim to bob, alice, (skipped), bob, and join as "alice,bob". The order is
	 * case-sensitive, so "Bob" sorts before "alice". Input such as ", ," is not blank, so it
	 * returns "" rather than null.
	 */
	private static String sanitizeUserNamesCsv(String userNamesCsv) {
		if (StringUtils.isBlank(userNamesCsv)) {
			return null;
		}
		List<String> userNames = Arrays.asList(userNamesCsv.split(","));
		Set<String> trimmedUserNames = new TreeSet<String>();
		for (String userName : userNames) {
			String trimmedUserName = StringUtils.trimToNull(userName);
			if (trimmedUserName != null) {
				trimmedUserNames.add(trimmedUserName);
			}
		}
		return StringUtils.join(trimmedUserNames, ",");
	}
}
