/*
 * Copies content archiving configurations from legacy Bandana-backed settings into an
 * ActiveObjects table as the model-version-2 upgrade step, then reads everything back to confirm
 * that nothing was lost or changed. Global configurations are copied first, recording for each
 * legacy id the id the new store assigns. Space-scoped ones follow and use that mapping to point
 * at their migrated global configuration. One space filter picks the spaces in both the copy and
 * the check, and the check compares counts, each copied record and each space's resolved
 * configuration. Any RuntimeException is logged and rethrown, so the failure reaches the
 * ActiveObjects caller.
 */
package com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v2;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.spring.container.ContainerManager;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentArchivingConfigurationAo;
import com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v2.support.ContentArchivingSettingsBandanaManager;
import com.galbevel.confluence.plugin.archiving.model.bandana.upgrade.ContentArchivingSettingsPre620;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ContentArchivingConfigurationMigratorTask implements ActiveObjectsUpgradeTask {
	private static final Logger log = Logger.getLogger(ContentArchivingConfigurationMigratorTask.class);
	
	@Override
	public ModelVersion getModelVersion() {
		// ActiveObjects compares this target version with the stored model version to decide
		// whether upgrade runs.
		return ModelVersion.valueOf("2");
	}

	@Override
	public void upgrade(final ModelVersion modelVersion, final ActiveObjects ao) {
		try {
			log.info("Migrating content archiving configurations from Bandana to ActiveObjects");
			
			// Creates or updates the table for the entity; this must happen before any save
			// through the manager below.
			ao.migrate(ContentArchivingConfigurationAo.class);
			log.info("ContentArchivingConfigurationAo entity migrated");
			
			final SpaceManager spaceManager = ContainerManager.getComponent("spaceManager", SpaceManager.class);
			final ContentArchivingSettingsBandanaManager legacyManager = new ContentArchivingSettingsBandanaManager();
			// The new manager wraps the ao instance handed to this upgrade, so every save and
			// lookup below goes through it.
			final ContentArchivingConfigurationManager manager = new ContentArchivingConfigurationManager(ao, spaceManager);
			
			log.info("Migrating global archiving configurations");
			
			// Maps legacy Long ids to the Integer ids returned by saveConfiguration. For example,
			// if legacy #3 is saved as 17, the entry is 3→17, and a space whose legacy config
			// refers to 3 gets 17. It is filled completely before the space loop reads it, so the
			// two phases cannot swap order.
			final Map<Long, Integer> globalConfigLegacyIdToMigratedIdMapping = new HashMap<Long, Integer>();
			final Map<Long, ContentArchivingSettingsPre620> legacyGlobalConfigs = legacyManager.getGlobalArchivingConfigurations();
			
			for (final Map.Entry<Long, ContentArchivingSettingsPre620> entry : legacyGlobalConfigs.entrySet()) {
				final Long legacyConfigId = entry.getKey();
				final ContentArchivingSettingsPre620 legacyConfig = entry.getValue();
				
				log.debug(String.format("Migrating global archiving configuration #%d", legacyConfigId));
				
				// A null space key and a null global id mark the copy as global;
				// compareGlobalConfigs later requires both to be null.
				final ContentArchivingConfiguration migratedConfig = migrateContentArchivingConfiguration(null, null, legacyConfig);
				final int migratedConfigId = manager.saveConfiguration(migratedConfig);
				
				globalConfigLegacyIdToMigratedIdMapping.put(legacyConfigId, migratedConfigId);
			}
			
			log.info(String.format("%d global archiving configurations were migrated successfully", legacyGlobalConfigs.size()));
			log.debug(String.format("Global config legacy ID to migrated ID mapping: %s", globalConfigLegacyIdToMigratedIdMapping));
			
			log.info("Migrating space-scoped archiving configurations");
			
			// This same list is passed to checkIntegrity, so the check walks exactly the spaces
			// seen here.
			final List<Space> spaces = spaceManager.getAllSpaces();
			// Keeps the spaces in iteration order; only spaces that pass the filter are added, and
			// its size is the expected space-scoped count in the check.
			final Map<String, ContentArchivingSettingsPre620> legacySpaceConfigs = new LinkedHashMap<String, ContentArchivingSettingsPre620>();
			
			for (final Space space : spaces) {
				if(!isContentArchivingConfigurationToMigrateFor(space)) {
					log.debug(String.format("Skipping non-global or non-fresh space <%s>", space.getKey()));
					continue;
				}
				
				final String spaceKey = space.getKey();
				
				log.debug(String.format("Migrating archiving configuration for space <%s>", spaceKey));
				
				// The result is dereferenced two lines below, so the legacy manager must return a
				// non-null settings object for every filtered space.
				final ContentArchivingSettingsPre620 legacyConfig = legacyManager.getSpaceArchivingSettings(spaceKey);
				legacySpaceConfigs.put(spaceKey, legacyConfig);
				
				// When the legacy global id has no entry in the mapping (including a null id,
				// which HashMap accepts as a key), get returns null and the migrated config
				// carries no global reference.
				final Integer migratedGlobalConfigId = globalConfigLegacyIdToMigratedIdMapping.get(legacyConfig.getGlobalConfigurationId());
				final ContentArchivingConfiguration migratedConfig = migrateContentArchivingConfiguration(spaceKey, migratedGlobalConfigId, legacyConfig);
				
				// The returned id is not kept; space-scoped configurations are looked up again by
				// space key during the check.
				manager.saveConfiguration(migratedConfig);
			}
			
			log.info(String.format("%d space-scoped archiving configurations were migrated successfully", legacySpaceConfigs.size()));
			
			log.info("Checking the integrity of the migrated archiving configurations");
			
			checkIntegrity(legacyManager, manager, legacyGlobalConfigs, legacySpaceConfigs, globalConfigLegacyIdToMigratedIdMapping, spaces);
			
			log.info("Integrity of the migrated archiving configurations checked successfully");
		} catch (final RuntimeException ex) {
			log.error("Failed to migrate content archiving configurations", ex);
			throw ex;
		}
	}
	
	/**
	 * Builds an unsaved configuration by copying each legacy value into its constructor position.
	 * Many adjacent arguments are booleans, so a reordering still compiles; the later integrity
	 * check compares each field through named getters and reports any value that lands in a
	 * different field, provided the two values differ.
	 */
	private static ContentArchivingConfiguration migrateContentArchivingConfiguration(String spaceKey, Integer migratedGlobalConfigId, ContentArchivingSettingsPre620 legacyConfig) {
		return new ContentArchivingConfiguration(
				null, // no ID yet
				
				spaceKey, // may be null
				migratedGlobalConfigId, // may be null
				
				legacyConfig.getName(),
				
				legacyConfig.isScheduledRunsEnabled(),
				
				legacyConfig.isPageViewTrackingByAgeEnabled(),
				legacyConfig.getPageViewAlertAge(),
				legacyConfig.isNotifyAuthorOnPageView(),
				legacyConfig.isNotifyLastModifierOnPageView(),
				legacyConfig.isNotifySpaceAdminsOnPageView(),
				legacyConfig.isNotifySpaceCreatorOnPageView(),
				legacyConfig.isNotifySupervisorOnPageView(),
				legacyConfig.getSupervisorOnPageView(),
				
				legacyConfig.isPageExpirationTrackingByAgeEnabled(),
				legacyConfig.getPageExpirationAlertAge(),
				legacyConfig.isPageExpirationTrackingByLabelEnabled(),
				legacyConfig.isNotifyAuthorOnPageExpiration(),
				legacyConfig.isNotifyLastModifierOnPageExpiration(),
				legacyConfig.isNotifySpaceAdminsOnPageExpiration(),
				legacyConfig.isNotifySpaceCreatorOnPageExpiration(),
				legacyConfig.isNotifySupervisorOnPageExpiration(),
				legacyConfig.getSupervisorOnPageExpiration(),
				
				legacyConfig.isPageArchivingByViewAgeEnabled(),
				legacyConfig.getPageArchivingViewAge(),
				
				legacyConfig.isPageArchivingOperatorAnd(),
				legacyConfig.isPageArchivingByAgeEnabled(),
				legacyConfig.getPageArchivingAge(),
				legacyConfig.isPageArchivingByLabelEnabled(),
				legacyConfig.isNotifyAuthorOnPageArchiving(),
				legacyConfig.isNotifyLastModifierOnPageArchiving(),
				legacyConfig.isNotifySpaceAdminsOnPageArchiving(),
				legacyConfig.isNotifySpaceCreatorOnPageArchiving(),
				legacyConfig.isNotifySupervisorOnPageArchiving(),
				legacyConfig.getSupervisorOnPageArchiving(),
				
				legacyConfig.getArchivingStrategyType(),
				legacyConfig.getPageArchivingActor(),
				legacyConfig.isArchiveSpaceHidden(),
				legacyConfig.isArchivingReasonRequired());
	}
	
	private void checkIntegrity(
			ContentArchivingSettingsBandanaManager legacyManager,
			ContentArchivingConfigurationManager manager,
			Map<Long, ContentArchivingSettingsPre620> legacyGlobalConfigs,
			Map<String, ContentArchivingSettingsPre620> legacySpaceConfigs,
			Map<Long, Integer> globalConfigLegacyIdToMigratedIdMapping,
			List<Space> spaces) {
		
		// Re-reads through the same manager and counts every returned configuration as global or
		// space-scoped by isGlobal.
		final List<ContentArchivingConfiguration> migratedConfigs = manager.findAllConfigurations();
		
		int migratedGlobalConfigCount = 0;
		int migratedSpaceScopedConfigCount = 0;
		
		for (final ContentArchivingConfiguration config : migratedConfigs) {
			if (config.isGlobal()) {
				migratedGlobalConfigCount++;
			} else {
				migratedSpaceScopedConfigCount++;
			}
		}
		
		// The count checks run before the per-record comparisons so that a missing or extra record
		// fails with both full lists in the log, rather than as a null lookup further down.
		if (migratedGlobalConfigCount != legacyGlobalConfigs.size()) {
			final String message = String.format("%d legacy global archiving configurations were migrated to %d new ones (should be equal!)", legacyGlobalConfigs.size(), migratedGlobalConfigCount);
			
			log.error(message);
			log.error("Legacy global configurations: " + legacyGlobalConfigs);
			log.error("All migrated configurations: " + migratedConfigs);
			
			throw new IllegalStateException(message);
		} else {
			log.debug(String.format("%d legacy global archiving configurations migrated to %d new ones", legacyGlobalConfigs.size(), migratedGlobalConfigCount));
		}
		
		if (migratedSpaceScopedConfigCount != legacySpaceConfigs.size()) {
			final String message = String.format("%d legacy space-scoped configurations were migrated to %d new ones (should be equal!)", legacySpaceConfigs.size(), migratedSpaceScopedConfigCount);
			
			log.error(message);
			log.error("Legacy space-scoped configurations: " + legacySpaceConfigs);
			log.error("All migrated configurations: " + migratedConfigs);
			
			throw new IllegalStateException(message);
		} else {
			log.debug(String.format("%d legacy space-scoped archiving configurations migrated to %d new ones", legacySpaceConfigs.size(), migratedSpaceScopedConfigCount));
		}
		
		for (final Map.Entry<Long, ContentArchivingSettingsPre620> entry : legacyGlobalConfigs.entrySet()) {
			final long legacyConfigId = entry.getKey();
			final ContentArchivingSettingsPre620 legacyConfig = entry.getValue();
			
			// The mapping holds an entry for every legacy global id, because the migration loop
			// added one per entry of this same map.
			final Integer migratedConfigId = globalConfigLegacyIdToMigratedIdMapping.get(legacyConfigId);
			final ContentArchivingConfiguration migratedConfig = manager.findGlobalConfiguration(migratedConfigId);
			
			log.debug(String.format("Comparing legacy global archiving configuration #%d against the new #%d", legacyConfigId, migratedConfigId));
			
			ContentArchivingConfigurationMigrationIntegrityChecker.compareGlobalConfigs(legacyConfig, migratedConfig);
		}
		
		for (final Map.Entry<String, ContentArchivingSettingsPre620> entry : legacySpaceConfigs.entrySet()) {
			final String spaceKey = entry.getKey();
			final ContentArchivingSettingsPre620 legacyConfig = entry.getValue();
			
			final ContentArchivingConfiguration migratedConfig = manager.findSpaceScopedConfiguration(spaceKey);
			
			// Recomputes the expected global id the same way the migration did, so the checker
			// confirms that the stored reference survived the save.
			final Integer migratedGlobalConfigId = globalConfigLegacyIdToMigratedIdMapping.get(legacyConfig.getGlobalConfigurationId());
			
			log.debug(String.format("Comparing legacy space-scoped archiving configuration <%s> against the new #%d", spaceKey, migratedConfig.getId()));
			
			ContentArchivingConfigurationMigrationIntegrityChecker.compareSpaceScopedConfigs(spaceKey, legacyConfig, migratedConfig, migratedGlobalConfigId);
		}
		
		// Third pass: compares each space's effective configuration as resolved by the legacy
		// manager against the one resolved by the new manager, using the same filter as the
		// migration.
		for (final Space space : spaces) {
			if (!isContentArchivingConfigurationToMigrateFor(space)) {
				continue;
			}
			
			final String spaceKey = space.getKey();
			
			final ContentArchivingSettingsPre620 legacyConfig = legacyManager.getResolvedArchivingSettings(spaceKey);
			final ContentArchivingConfiguration migratedConfig = manager.findResolvedConfiguration(spaceKey);
			
			log.debug(String.format("Comparing legacy resolved space-scoped archiving configuration <%s> against the new #%d", spaceKey, migratedConfig.getId()));
			
			// A resolved global configuration must have a null space key and a null global id. A
			// space-scoped one must carry this space key and a null global id, because null is
			// passed as the expected id.
			if (migratedConfig.isGlobal()) {
				ContentArchivingConfigurationMigrationIntegrityChecker.compareGlobalConfigs(legacyConfig, migratedConfig);
			} else {
				ContentArchivingConfigurationMigrationIntegrityChecker.compareSpaceScopedConfigs(spaceKey, legacyConfig, migratedConfig, null);
			}
		}
	}
	
	/**
	 * Only spaces whose status is CURRENT and that are global pass; migration and check both use
	 * this filter, so their space sets match.
	 */
	private static boolean isContentArchivingConfigurationToMigrateFor(final Space space) {
		return SpaceStatus.CURRENT.equals(space.getSpaceStatus()) && space.isGlobal();
    }
}
