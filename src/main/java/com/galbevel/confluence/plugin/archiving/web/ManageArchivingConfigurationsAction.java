/*
 * Admin action that lists the global archiving configurations with the spaces using each, and
 * deletes one on request. execute loads the configurations and the configuration-to-space mapping
 * with each space set sorted. It also builds a second copy of that mapping that leaves out space
 * keys with no space or with a blacklisted space, and it loads the default configuration id.
 * deleteConfiguration refuses while any space, blacklisted or not, still maps to the id, or while
 * the id is the default. Each refusal is logged as a warning, and SUCCESS is returned whatever the
 * outcome.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.confluence.spaces.Space;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.persistence.GlobalSettingsManager;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleLabelHelper;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractArchivingAction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class ManageArchivingConfigurationsAction extends AbstractArchivingAction {

	private static final Logger log = Logger.getLogger(ManageArchivingConfigurationsAction.class);

	protected ContentArchivingConfigurationManager contentArchivingConfigurationManager;

	private GlobalSettingsManager globalSettingsManager;

	/**
	 * A primitive int, so it stays 0 when no id parameter is bound.
	 */
	private int id;

	private Map<Integer, ContentArchivingConfiguration> archivingConfigurations;

	private Map<Integer, SortedSet<String>> configurationToSpaceMapping;

	private Map<Integer, SortedSet<String>> configurationToSpaceMappingIncludingBlacklisted;

	/**
	 * Null when no default global configuration is set.
	 */
	private Integer defaultId;

	public void setContentArchivingConfigurationManager(
			ContentArchivingConfigurationManager contentArchivingConfigurationManager) {
		this.contentArchivingConfigurationManager = contentArchivingConfigurationManager;
	}

	public void setGlobalSettingsManager(GlobalSettingsManager globalSettingsManager) {
		this.globalSettingsManager = globalSettingsManager;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Map<Integer, ContentArchivingConfiguration> getArchivingConfigurations() {
		return archivingConfigurations;
	}

	public Map<Integer, SortedSet<String>> getConfigurationToSpaceMapping() {
		return configurationToSpaceMapping;
	}

	public Map<Integer, SortedSet<String>> getConfigurationToSpaceMappingIncludingBlacklisted() {
		return configurationToSpaceMappingIncludingBlacklisted;
	}

	public Integer getDefaultId() {
		return defaultId;
	}

	public String execute() {
		this.archivingConfigurations = ModelUtils.getIdentityMap(this.contentArchivingConfigurationManager
				.findGlobalConfigurations());
		// The mapping is loaded once and sorted; the filtered mapping below is derived from this
		// sorted copy instead of asking the manager again.
		this.configurationToSpaceMappingIncludingBlacklisted = sortSpaces(this.contentArchivingConfigurationManager
				.getGlobalConfigurationToSpaceMapping());
		this.configurationToSpaceMapping = removeBlacklistedSpacesFromConfigurationToSpaceMapping(this.configurationToSpaceMappingIncludingBlacklisted);
		this.defaultId = this.globalSettingsManager.getGlobalSettings().getDefaultGlobalConfigurationId();
		return SUCCESS;
	}

	public String deleteConfiguration() {

		// Prevent deletion of configurations which are still used by a
		// space

		Map<Integer, SortedSet<String>> configurationToSpaceMappingIncludingBlacklisted = sortSpaces(this.contentArchivingConfigurationManager
				.getGlobalConfigurationToSpaceMapping());
		// Blacklisted spaces count as users here, so a configuration used only by blacklisted
		// spaces still cannot be deleted. An id with no global configuration is used by none.
		if (!configurationToSpaceMappingIncludingBlacklisted.getOrDefault(id, Collections.<String>emptySortedSet()).isEmpty()) {
			log.warn(String.format("Archiving configuration #%d cannot be deleted as it is used by spaces", id));
			return SUCCESS;
		}

		// We also prevent deleting the default one.

		Integer defaultGlobalConfigurationId = this.globalSettingsManager.getGlobalSettings()
				.getDefaultGlobalConfigurationId();
		// The null check comes before the unboxing in the comparison, so a missing default never
		// throws and simply allows the deletion.
		if (defaultGlobalConfigurationId != null && id == defaultGlobalConfigurationId.intValue()) {
			log.warn(String.format("Archiving configuration #%d cannot be deleted as it is the default one", id));
			return SUCCESS;
		}

		// Proceed to delete the configuration

		this.contentArchivingConfigurationManager.deleteGlobalConfiguration(id);

		// The caller gets SUCCESS whether the configuration was deleted or refused; only the log
		// tells the two apart.
		return SUCCESS;

	}

	/**
	 * Only the space sets are sorted; the outer map is a HashMap, so configuration ids keep no
	 * order. Example: {3: {"b", "A"}} becomes {3: ["A", "b"]}, because uppercase sorts first.
	 */
	private static Map<Integer, SortedSet<String>> sortSpaces(Map<Integer, Set<String>> configurationToSpaceMapping) {
		Map<Integer, SortedSet<String>> sortedConfigurationToSpaceMapping = new HashMap<Integer, SortedSet<String>>();
		for (Map.Entry<Integer, Set<String>> entry : configurationToSpaceMapping.entrySet()) {
			sortedConfigurationToSpaceMapping.put(entry.getKey(), new TreeSet<String>(entry.getValue()));
		}
		return sortedConfigurationToSpaceMapping;
	}

	private Map<Integer, SortedSet<String>> removeBlacklistedSpacesFromConfigurationToSpaceMapping(
			Map<Integer, SortedSet<String>> configurationToSpaceMappingIncludingBlacklisted) {
		Map<Integer, SortedSet<String>> configurationToSpaceMapping = new HashMap<Integer, SortedSet<String>>();
		for (Map.Entry<Integer, SortedSet<String>> entry : configurationToSpaceMappingIncludingBlacklisted.entrySet()) {
			SortedSet<String> spaceKeys = new TreeSet<String>();
			for (String spaceKey : entry.getValue()) {
				// spaceManager is inherited. A key that returns no space is dropped in the same
				// way as a blacklisted one.
				Space space = this.spaceManager.getSpace(spaceKey);
				if (space != null && !ContentLifecycleLabelHelper.isBlacklistedSpace(space)) {
					spaceKeys.add(spaceKey);
				}
			}
			// Every configuration id is kept, even when all its spaces were dropped, so the view
			// sees an empty set rather than a missing entry.
			configurationToSpaceMapping.put(entry.getKey(), spaceKeys);
		}
		return configurationToSpaceMapping;
	}
}
