package com.galbevel.confluence.plugin.archiving.service.persistence;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentArchivingConfigurationAo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This a register for the archiving configurations (including global definitions).
 * 
 */
public class ContentArchivingConfigurationManager {

	private static Logger log = Logger.getLogger(ContentArchivingConfigurationManager.class);

	private ActiveObjects ao;

	/**
     * Provides a reference to the <code>SpaceManager</code>
     */
    private SpaceManager spaceManager;
	
    /**
     * Default constructor.
     * 
     * @param ao Current plugin instance {@link ActiveObjects}
     * @param spaceManager Current Confluence {@link SpaceManager}.
     */
	public ContentArchivingConfigurationManager(ActiveObjects ao, SpaceManager spaceManager) {
		this.ao = ao;
		this.spaceManager = spaceManager;
	}

	/**
	 * Finds all the Archiving configurations, both global and space specific.
	 * 
	 * @return List of {@link ContentArchivingConfiguration}.
	 */
	public List<ContentArchivingConfiguration> findAllConfigurations() {
		return ao.executeInTransaction(new TransactionCallback<List<ContentArchivingConfiguration>>() {
			@Override
			public List<ContentArchivingConfiguration> doInTransaction() {
				// The find has no filter, so global and space-scoped rows are mixed in the result.
				// Callers separate them with isGlobal or isSpaceScoped.
				ContentArchivingConfigurationAo[] contentArchivingConfigurationAos = ao.find(
						ContentArchivingConfigurationAo.class);
				
				return ContentArchivingConfiguration.fromAo(contentArchivingConfigurationAos);
			};
		});
	}
	
	/**
	 * Retrieves the mapping of all the global configurations to the spaces that use them.
	 * Global configurations not used by any space are mapped to an empty set.
	 * 
	 * @return {@code Map<Integer, Set<String>>} where keys are the global configuration identifier and value the set of space keys it is mapped to.
	 */
	public Map<Integer, Set<String>> getGlobalConfigurationToSpaceMapping() {

	    log.trace("Loading global configuration to space mapping");
	    
		// Two passes are needed so every global id is already a key before spaces are attached.
		// Globals used by no space keep an empty set. Example: globals #1 and #2, space A→#1,
		// space B→#7 gives {1:[A], 2:[]}, plus a warning for B.
		Map<Integer, Set<String>> configToSpaceMapping = new HashMap<>();

		// The map is built from one snapshot read in its own transaction, and it is not kept in
		// sync with later changes.
		List<ContentArchivingConfiguration> configs = findAllConfigurations();
		
		// Identify all global configurations
		for (ContentArchivingConfiguration config : configs) {
			if (config.isGlobal()) {
				configToSpaceMapping.put(config.getId(), new HashSet<String>());
			}
		}
		
		// Extract all the joined spaces identified
		for (ContentArchivingConfiguration config : configs) {
			if (config.isSpaceScoped() && config.hasOverridingGlobalConfiguration()) {

				int globalConfigId = config.getGlobalConfigurationId();
				Set<String> spaceKeys = configToSpaceMapping.get(globalConfigId);
				if (spaceKeys != null) {
					spaceKeys.add(config.getSpaceKey());
				} else {
					// A space can reference an id with no global row. It is logged and left out of
					// the map instead of getting a new key.
					log.warn(String.format(
							"Global configuration #%d (used by space <%s>) not found", globalConfigId,
							config.getSpaceKey()));
				}
			}
		}
		
		return configToSpaceMapping;
	}
	
	/**
	 * Retrieves all global configurations in alphabetical order.
	 * @return List of {@link ContentArchivingConfiguration} that are global in scope.
	 */
	public List<ContentArchivingConfiguration> findGlobalConfigurations() {
		return ao.executeInTransaction(new TransactionCallback<List<ContentArchivingConfiguration>>() {
			@Override
			public List<ContentArchivingConfiguration> doInTransaction() {
				// Global rows are the ones with a NULL space key. The name order follows the
				// database's own collation.
				Query query = Query.select()
						.where("SPACE_KEY IS NULL")
						.order("NAME ASC");
				return ContentArchivingConfiguration.fromAo(
						ao.find(ContentArchivingConfigurationAo.class, query));
			};
		});
	}
	
	/**
	 * Finds the global configuration of which the primary identifier is provided.
	 * 
	 * @param globalConfigId Global configuration primary identifier.
	 * @return The found configuration, throws {@link IllegalArgumentException} if not found.
	 */
	public ContentArchivingConfiguration findGlobalConfiguration(final int globalConfigId) {
	    return ao.executeInTransaction(new TransactionCallback<ContentArchivingConfiguration>() {
            @Override
            public ContentArchivingConfiguration doInTransaction() {
                // There are two distinct failures, an unknown id and an id belonging to a
                // space-scoped row. Both are reported as IllegalArgumentException rather than
                // null.
                ContentArchivingConfigurationAo configAo = ao.get(ContentArchivingConfigurationAo.class, globalConfigId);
                if (configAo == null) throw new IllegalArgumentException(String.format("Global configuration #%d not found", globalConfigId));

                ContentArchivingConfiguration config = ContentArchivingConfiguration.fromAo(configAo);
                if (!config.isGlobal()) throw new IllegalArgumentException(String.format("Configuration #%d is not global", globalConfigId));
                
                return config;
            }
        });
	}
	
	/**
	 * Applies a global configuration to the provided spaces.
	 * 
	 * @param globalConfigurationId Primary identifier of the global configuration to apply.
	 * @param spaces List of space keys to apply the provided global configuration to.
	 */
	public void applyGlobalConfigurationToSpaces(final int globalConfigurationId, final List<String> spaces) {
		ao.executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				
				// All spaces are handled in one transaction. An exception for any key, such as the
				// duplicate-row check, rolls back the ones already applied. An empty list does
				// nothing.
				for (String spaceKey : spaces) {
				    
					ContentArchivingConfigurationAo configAo = findSpaceScopedConfigurationAo(spaceKey);
					
					if (configAo == null) {
						
						// A space without its own row first gets a persisted default
						// configuration, so that it has a row to carry the global id.
						configAo = ao.create(
								ContentArchivingConfigurationAo.class, 
								createDbParams(ContentArchivingConfiguration.createDefault(spaceKey)));
					}
					
					// This overwrites any global id the space already pointed at. The id is stored
					// without checking that a global row with it exists.
					configAo.setGlobalConfigurationId(globalConfigurationId);
					configAo.save();
				}
				
				return null;
			};
		});
	}
	
	/**
	 * Deletes a global configuration that is no longer used.
	 * 
	 * @param configurationId Primary id of the configuration to delete.
	 */
	public void deleteGlobalConfiguration(final int configurationId) {
		
		// Check if the configuration is no longer used by a space scoped configuration
		for (ContentArchivingConfiguration config : findAllConfigurations()) {
			// If the configuration is still in use, this only warns and returns. A missing id or a
			// space-scoped id is also only logged further down, so callers cannot tell from the
			// result whether anything was deleted.
			if (config.isSpaceScoped() && config.isOverriddenBy(configurationId)) {
				log.warn(String.format("Global configuration #%d cannot be deleted as it is used by <%s>", configurationId, config.getSpaceKey()));
				return;
			}
		}
		
		ao.executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				
				ContentArchivingConfigurationAo configAo = ao.get(
						ContentArchivingConfigurationAo.class, configurationId);
				if (configAo != null) {
					ContentArchivingConfiguration config = ContentArchivingConfiguration.fromAo(configAo);
					
					// A space-scoped row is never deleted through this method, even if its id is
					// passed.
					if (config.isSpaceScoped()) {
						log.warn(String.format("Configuration #%d cannot be deleted as it is not global", configurationId));
						return null;
					}
					
					ao.delete(configAo);
				} else {
					log.warn(String.format("Configuration #%d cannot be deleted as it does not exists", configurationId));
				}
				
				return null;
			};
		});
	}
	
	/**
	 * A maintenance operation that makes sure that all mapped configurations to a non-existing space is removed.
	 */
	public void purgeDeletedSpaceConfigurations() {
		
		// Look for space scoped configurations whose space no longer exists
		for (ContentArchivingConfiguration config : findAllConfigurations()) {
			
			if (config.isSpaceScoped()) {
				
				final String spaceKey = config.getSpaceKey();
	            // Each missing space gets its own transaction. The delete removes every row with
	            // that key, including duplicates. When the loop then reaches a duplicate's entry,
	            // the second delete matches nothing.
	            final boolean spaceStillExists = spaceManager.getSpace(spaceKey) != null;
				if (!spaceStillExists) {
					
					log.debug(String.format("Purging the configuration of the non-existing <%s>", spaceKey));
					
					ao.executeInTransaction(new TransactionCallback<Void>() {
						@Override
						public Void doInTransaction() {
							
							// Delete all that may exist
							ao.deleteWithSQL(ContentArchivingConfigurationAo.class, "SPACE_KEY = ?", spaceKey);
							return null;
						};
					});
				}
			}
		}
	}
	
	/**
	 * Resolves and loads the {@link ContentArchivingConfiguration} for the provided space key, 
	 * making sur to exhaust all inheritance possibilities.
	 * 
	 * @param spaceKey Key of the space to load configuration for.
	 * @return {@link ContentArchivingConfiguration} identified for provided space, or new default to be.
	 */
	public ContentArchivingConfiguration findResolvedConfiguration(String spaceKey) {
	    log.trace(String.format("Loading resolved configuration for <%s>", spaceKey));
	    ContentArchivingConfiguration config = findSpaceScopedConfiguration(spaceKey);
	    
	    // The global configuration replaces the space's own settings as a whole; no fields are
	    // merged. If the referenced id is missing or not global, the IllegalArgumentException from
	    // findGlobalConfiguration propagates to the caller.
	    if (config.hasOverridingGlobalConfiguration()) {
	        final int globalConfigId = config.getGlobalConfigurationId();
	        log.trace(String.format("Loading the overriding global configuration #%d for <%s>", globalConfigId, spaceKey));
	        config = findGlobalConfiguration(globalConfigId);
	    }
	    
	    return config;
	}

	/**
	 * Resolves and loads the space scope {@link ContentArchivingConfiguration} for provided space key, else 
	 * returns a new default configuration that the used may persist if desired.
	 * 
	 * @param spaceKey Key of the space to load configuration for.
	 * @return {@link ContentArchivingConfiguration} identified for provided space, or new default to be.
	 */
	public ContentArchivingConfiguration findSpaceScopedConfiguration(final String spaceKey) {
	    return ao.executeInTransaction(new TransactionCallback<ContentArchivingConfiguration>() {
            @Override
            public ContentArchivingConfiguration doInTransaction() {
                // Find the space scoped configuration
                ContentArchivingConfigurationAo contentArchivingConfigurationAo = findSpaceScopedConfigurationAo(spaceKey);
                
                // reference to the found one, or new default if not found
                return contentArchivingConfigurationAo != null ? 
                        ContentArchivingConfiguration.fromAo(contentArchivingConfigurationAo) : ContentArchivingConfiguration.createDefault(spaceKey);
            };
        });
	}
	
	/**
	 * Saves the provided configuration, either creating a new entity, or updating existing one.
	 * 
	 * @param config Configuration to save to {@link ActiveObjects}.
	 * @return Primary identifier of the saved {@link ActiveObjects}.
	 */
	public int saveConfiguration(final ContentArchivingConfiguration config) {
		// The return value is not used, so any normalisation is applied to the caller's object
		// itself. It happens before both the create and the update path read from it.
		config.sanitize();
		return ao.executeInTransaction(new TransactionCallback<Integer>() {
			@Override
			public Integer doInTransaction() {

				ContentArchivingConfigurationAo configAo = null;
				
				// 1. tries to identify the existing configuration to update
				if (config.getId() != null) {
					configAo = ao.get(ContentArchivingConfigurationAo.class, config.getId());
				} else if (StringUtils.isNotBlank(config.getSpaceKey())) {
					configAo = findSpaceScopedConfigurationAo(config.getSpaceKey());
				}
				
				// 2. creates otherwise
				if (configAo == null) {
					if (config.isGlobal()) {
						log.debug("Creating global archiving configuration");
					} else {
						log.debug(String.format("Creating archiving configuration for space <%s>", config.getSpaceKey()));
					}
					
					configAo = ao.create(
							ContentArchivingConfigurationAo.class, 
							createDbParams(config));
				} else {
					// 3. updates existing one with provided data
					if (config.isGlobal()) {
						log.debug(String.format("Updating global archiving configuration #%d", config.getId()));
					} else {
						log.debug(String.format("Updating archiving configuration for space <%s>", config.getSpaceKey()));
					}

					updateAoFields(configAo, config);
					configAo.save();
				}
				
				// This returns the id of the row actually written, whether new or existing.
				// createDbParams passes no ID, so the database assigns it, and the passed config
				// is not given that id here.
				return configAo.getID();
			}
		});
	}
	
	/**
	 * Finds the database representation of the space scoped configuration of provided space.
	 * 
	 * @param spaceKey Space to load configuration for.
	 * @return Space scoped configuration, or null if not found.
	 */
	private ContentArchivingConfigurationAo findSpaceScopedConfigurationAo(String spaceKey) {
		// This runs ao.find without its own transaction, so it joins whatever transaction the
		// caller has opened. Global rows cannot be matched here: in SQL an equality test never
		// matches a NULL column, which is why findGlobalConfigurations uses IS NULL instead.
		Query query = Query.select()
				.where("SPACE_KEY = ?", spaceKey);
		ContentArchivingConfigurationAo[] contentArchivingConfigurationAos = ao.find(
				ContentArchivingConfigurationAo.class, query);
		
		// A space may own at most one configuration row. More than one throws
		// IllegalStateException rather than picking one, so every caller of this lookup (apply,
		// find, save) fails for that space until the extra rows are removed.
		// purgeDeletedSpaceConfigurations is the only method here that deletes all rows for a key
		// at once.
		int numberOfAos = contentArchivingConfigurationAos.length;
		if (numberOfAos > 1) {
			throw new IllegalStateException(String.format("%d archiving configurations found for space <%s> (should be 0 or 1!)", 
					numberOfAos, spaceKey));
		}
		
		return (numberOfAos > 0) ? contentArchivingConfigurationAos[0] : null;
	}
	
	/**
	 * Converts a configuration instance to a list of database parameters to create their corresponding entities.
	 * 
	 * @param config {@link ContentArchivingConfiguration} to create database parameters for.
	 * @return Instance of {@link DBParam} for this configuration.
	 */
	private static DBParam[] createDbParams(ContentArchivingConfiguration config) {
		
		// Column names must match the ActiveObjects entity. This list and updateAoFields must stay
		// field-for-field in step, or new rows and updated rows will differ.
		return Arrays.asList(
				new DBParam("SPACE_KEY", config.getSpaceKey()),
				new DBParam("GLOBAL_CONFIG_ID", config.getGlobalConfigurationId()),
				new DBParam("NAME", config.getName()),
				// Page view tracking
				new DBParam("GLOBAL_RUNS_ENABLED", config.isGlobalRunsEnabled()),
				new DBParam("PAGE_VIEW_TRK_BY_AGE_ENABLED", config.isPageViewTrackingByAgeEnabled()),
				new DBParam("PAGE_VIEW_ALERT_AGE", config.getPageViewAlertAge()),
				new DBParam("NOTIFY_AUTHOR_ON_PAGE_VIEW", config.isNotifyAuthorOnPageView()),
				new DBParam("NOTIFY_LAST_MDFR_ON_PAGE_VIEW", config.isNotifyLastModifierOnPageView()),
				new DBParam("NOTIFY_SPACE_ADMN_ON_PAGE_VIEW", config.isNotifySpaceAdminsOnPageView()),
				new DBParam("NOTIFY_SPACE_CRTR_ON_PAGE_VIEW", config.isNotifySpaceCreatorOnPageView()),
				new DBParam("NOTIFY_SUPERVISOR_ON_PAGE_VIEW", config.isNotifySupervisorsOnPageView()),
				new DBParam("SUPERVISOR_ON_PAGE_VIEW", config.getSupervisorsOnPageView()),
				// Page expiration tracking
				new DBParam("PAGE_EXP_TRK_BY_AGE_ENABLED", config.isPageExpirationTrackingByAgeEnabled()),
				new DBParam("PAGE_EXP_ALERT_AGE", config.getPageExpirationAlertAge()),
				new DBParam("PAGE_EXP_TRK_BY_LABEL_ENABLED", config.isPageExpirationTrackingByLabelEnabled()),
				new DBParam("NOTIFY_AUTHOR_ON_PAGE_EXP", config.isNotifyAuthorOnPageExpiration()),
				new DBParam("NOTIFY_LAST_MDFR_ON_PAGE_EXP", config.isNotifyLastModifierOnPageExpiration()),
				new DBParam("NOTIFY_SPACE_ADMN_ON_PAGE_EXP", config.isNotifySpaceAdminsOnPageExpiration()),
				new DBParam("NOTIFY_SPACE_CRTR_ON_PAGE_EXP", config.isNotifySpaceCreatorOnPageExpiration()),
				new DBParam("NOTIFY_SUPERVISOR_ON_PAGE_EXP", config.isNotifySupervisorsOnPageExpiration()),
				new DBParam("SUPERVISOR_ON_PAGE_EXP", config.getSupervisorsOnPageExpiration()),
				// Page archiving
				new DBParam("PAGE_ARCH_BY_VIEW_AGE_ENABLED", config.isPageArchivingByViewAgeEnabled()),
				new DBParam("PAGE_ARCH_VIEW_AGE", config.getPageArchivingViewAge()),
				new DBParam("PAGE_ARCH_OP_AND", config.isPageArchivingOperatorAnd()),
				new DBParam("PAGE_ARCH_BY_EXP_AGE_ENABLED", config.isPageArchivingByAgeEnabled()),
				new DBParam("PAGE_ARCH_EXP_AGE", config.getPageArchivingAge()),
				new DBParam("PAGE_ARCH_BY_LABEL_ENABLED", config.isPageArchivingByLabelEnabled()),
				new DBParam("NOTIFY_AUTHOR_ON_PAGE_ARCH", config.isNotifyAuthorOnPageArchiving()),
				new DBParam("NOTIFY_LAST_MDFR_ON_PAGE_ARCH", config.isNotifyLastModifierOnPageArchiving()),
				new DBParam("NOTIFY_SPACE_ADMN_ON_PAGE_ARCH", config.isNotifySpaceAdminsOnPageArchiving()),
				new DBParam("NOTIFY_SPACE_CRTR_ON_PAGE_ARCH", config.isNotifySpaceCreatorOnPageArchiving()),
				new DBParam("NOTIFY_SUPERVISOR_ON_PAGE_ARCH", config.isNotifySupervisorsOnPageArchiving()),
				new DBParam("SUPERVISOR_ON_PAGE_ARCH", config.getSupervisorsOnPageArchiving()),
				// Archiving strategy
				new DBParam("ARCH_STRATEGY_TYPE", config.getArchivingStrategyType()),
				new DBParam("ARCH_ACTOR", config.getPageArchivingActor()),
				new DBParam("ARCH_SPACE_HIDDEN", config.isArchiveSpaceHidden()),
				new DBParam("ARCH_REASON_REQUIRED", config.isArchivingReasonRequired()))
				.toArray(new DBParam[0]);
	}
	
	/**
	 * Updates the database representation of the configuration with new field values
	 * 
	 * @param configAo Database representation of the configuration.
	 * @param config Java representation of the configuration.
	 */
	private static void updateAoFields(ContentArchivingConfigurationAo configAo, ContentArchivingConfiguration config) {
		// Space key and global id are overwritten as well. Saving a config found by id with a
		// different space key moves that row to the other space or scope.
		configAo.setSpaceKey(config.getSpaceKey());
		configAo.setGlobalConfigurationId(config.getGlobalConfigurationId());
		
		configAo.setName(config.getName());
		
		// Page view tracking
		configAo.setGlobalRunsEnabled(config.isGlobalRunsEnabled());
		configAo.setPageViewTrackingByAgeEnabled(config.isPageViewTrackingByAgeEnabled());
		configAo.setPageViewAlertAge(config.getPageViewAlertAge());
		configAo.setNotifyAuthorOnPageView(config.isNotifyAuthorOnPageView());
		configAo.setNotifyLastModifierOnPageView(config.isNotifyLastModifierOnPageView());
		configAo.setNotifySpaceAdminsOnPageView(config.isNotifySpaceAdminsOnPageView());
		configAo.setNotifySpaceCreatorOnPageView(config.isNotifySpaceCreatorOnPageView());
        configAo.setNotifySupervisorsOnPageView(config.isNotifySupervisorsOnPageView());			
    	configAo.setSupervisorsOnPageView(config.getSupervisorsOnPageView());
    	
		// Page expiration tracking
		configAo.setPageExpirationTrackingByAgeEnabled(config.isPageExpirationTrackingByAgeEnabled());
		configAo.setPageExpirationAlertAge(config.getPageExpirationAlertAge());
		configAo.setPageExpirationTrackingByLabelEnabled(config.isPageExpirationTrackingByLabelEnabled());
		configAo.setNotifyAuthorOnPageExpiration(config.isNotifyAuthorOnPageExpiration());
		configAo.setNotifyLastModifierOnPageExpiration(config.isNotifyLastModifierOnPageExpiration());
		configAo.setNotifySpaceAdminsOnPageExpiration(config.isNotifySpaceAdminsOnPageExpiration());
		configAo.setNotifySpaceCreatorOnPageExpiration(config.isNotifySpaceCreatorOnPageExpiration());
        configAo.setNotifySupervisorsOnPageExpiration(config.isNotifySupervisorsOnPageExpiration());			
    	configAo.setSupervisorsOnPageExpiration(config.getSupervisorsOnPageExpiration());
    	
		// Page archiving
		configAo.setPageArchivingByViewAgeEnabled(config.isPageArchivingByViewAgeEnabled());
		configAo.setPageArchivingViewAge(config.getPageArchivingViewAge());
		configAo.setPageArchivingOperatorAnd(config.isPageArchivingOperatorAnd());
		configAo.setPageArchivingByAgeEnabled(config.isPageArchivingByAgeEnabled());
		configAo.setPageArchivingAge(config.getPageArchivingAge());
     	configAo.setPageArchivingByLabelEnabled(config.isPageArchivingByLabelEnabled());
        configAo.setNotifyAuthorOnPageArchiving(config.isNotifyAuthorOnPageArchiving());
        configAo.setNotifyLastModifierOnPageArchiving(config.isNotifyLastModifierOnPageArchiving());
        configAo.setNotifySpaceAdminsOnPageArchiving(config.isNotifySpaceAdminsOnPageArchiving());
        configAo.setNotifySpaceCreatorOnPageArchiving(config.isNotifySpaceCreatorOnPageArchiving());
        configAo.setNotifySupervisorsOnPageArchiving(config.isNotifySupervisorsOnPageArchiving());			
    	configAo.setSupervisorsOnPageArchiving(config.getSupervisorsOnPageArchiving());
    	
    	// Archiving strategy
    	configAo.setArchivingStrategyType(config.getArchivingStrategyType());
    	configAo.setPageArchivingActor(config.getPageArchivingActor());
        configAo.setArchiveSpaceHidden(config.isArchiveSpaceHidden());
        configAo.setArchivingReasonRequired(config.isArchivingReasonRequired());
	}
}
