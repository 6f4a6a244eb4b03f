/*
 * Shows one global archiving configuration, chosen by the bound id, and applies it to spaces. view
 * loads that configuration and works out, for each non-blacklisted global fresh space, the name of
 * the global configuration the space currently follows, or the custom indicator when it follows
 * none. save passes the submitted space keys to the configuration manager. The id and
 * selectedSpaceKeys values arrive through the setters before either action method runs.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.confluence.spaces.Space;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractArchivingAction;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplyGlobalConfigurationAction extends AbstractArchivingAction {
	/** Indicates that space uses configuration independent of any global configuration. */
	public static final String CUSTOM_CONFIGURATION_INDICATOR_NAME = "";

	// Dependencies
	private ContentArchivingConfigurationManager contentArchivingConfigurationManager;

	// Properties
	private int id;
	/**
	 * Space keys submitted by the form; stays null when none were sent.
	 */
	private List<String> selectedSpaceKeys;
	private ContentArchivingConfiguration contentArchivingConfiguration;
	/**
	 * Built by view; it keeps the order in which the space helper returned the spaces.
	 */
	private Map<Space, String> spaceToConfigurationNameMapping;

	// Setters for dependencies
	public void setContentArchivingConfigurationManager(ContentArchivingConfigurationManager contentArchivingConfigurationManager) {
		this.contentArchivingConfigurationManager = contentArchivingConfigurationManager;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setSelectedSpaceKeys(List<String> selectedSpaceKeys) {
		this.selectedSpaceKeys = selectedSpaceKeys;
	}

	public int getId() {
		return id;
	}

	public ContentArchivingConfiguration getContentArchivingConfiguration() {
		return contentArchivingConfiguration;
	}

	public Map<Space, String> getSpaceToConfigurationNameMapping() {
		return spaceToConfigurationNameMapping;
	}

	// Actions
	public String view() {
		// The configuration is looked up by id first, so the page can show which configuration is
		// being applied.
		contentArchivingConfiguration = contentArchivingConfigurationManager.findGlobalConfiguration(id);
		spaceToConfigurationNameMapping = buildSpaceToConfigurationNameMapping();
		return INPUT;
	}

	/**
	 * A null key list means nothing was submitted, so no change is made; SUCCESS is returned
	 * either way.
	 */
	public String save() {
		if (selectedSpaceKeys != null)
			contentArchivingConfigurationManager.applyGlobalConfigurationToSpaces(id, selectedSpaceKeys);
		return SUCCESS;
	}

	// Utility methods for web-tier
	/**
	 * Checks whether passed configuration name constitutes space-specific configuration
	 * not tied to any global configuration.
	 * @param configurationName
	 * @return {@code true} if passed configurationName indicates that space configuration is not tied to any global configuration
	 */
	public static boolean isCustomConfiguration(String configurationName) {
		// configurationName must be non-null, because equals is called on it.
		return configurationName.equals(CUSTOM_CONFIGURATION_INDICATOR_NAME);
	}

	// Private helpers
	private Map<Space, String> buildSpaceToConfigurationNameMapping() {
		// A LinkedHashMap keeps the space order; a later put on an existing key replaces the value
		// but not the position.
		Map<Space, String> spaceToConfigurationNameMapping = new LinkedHashMap<Space, String>();
		Map<String, Space> keyToSpaceMapping = new HashMap<String, Space>();

		List<Space> spaces = spaceHelper.findNonBlacklistedGlobalFreshSpaces();
		for (Space space : spaces) {
			keyToSpaceMapping.put(space.getKey(), space);
			// Every listed space starts out marked as custom and is overwritten below if some
			// global configuration claims its key.
			spaceToConfigurationNameMapping.put(space, CUSTOM_CONFIGURATION_INDICATOR_NAME);
		}

		// Configurations are indexed by id so that each mapping entry can be turned into a display
		// name.
		Map<Integer, ContentArchivingConfiguration> archivingConfigurations = ModelUtils.getIdentityMap(contentArchivingConfigurationManager.findGlobalConfigurations());
		Map<Integer, Set<String>> configurationToSpaceKeyMapping = contentArchivingConfigurationManager.getGlobalConfigurationToSpaceMapping();
		for (Map.Entry<Integer, Set<String>> entry : configurationToSpaceKeyMapping.entrySet()) {
			Integer configurationId = entry.getKey();
			Set<String> spaceKeys = entry.getValue();

			ContentArchivingConfiguration configuration = archivingConfigurations.get(configurationId);
			for (String spaceKey : spaceKeys) {
				Space space = keyToSpaceMapping.get(spaceKey);
				// Keys of spaces outside the non-blacklisted global fresh list are skipped.
				// Example: spaces A and B with mapping {7: {A, X}} and configuration 7 named
				// "Default" give A → "Default" and B → custom; X is ignored. If a key appears
				// under two configurations, the entry visited last wins.
				if (space != null)
					spaceToConfigurationNameMapping.put(space, configuration.getName());
			}
		}

		return spaceToConfigurationNameMapping;
	}
}
