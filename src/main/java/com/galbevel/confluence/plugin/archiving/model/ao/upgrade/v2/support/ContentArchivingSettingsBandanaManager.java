/*
 * Reads stored archiving settings from Confluence's Bandana store and turns each one into a
 * ContentArchivingSettingsPre620, decoding XML strings with XStream and lifting older stored
 * formats into that type. Space settings sit under one fixed key in each space's own context.
 * Global configurations sit in the global context under numbered keys, and a separate mapping
 * lists the configuration ids. getResolvedArchivingSettings reads a space's settings and, if they
 * name a global configuration, returns that configuration instead. Every public method is
 * synchronized on the instance, and the constructor autowires bandanaManager, which every read
 * depends on.
 */
package com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v2.support;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.xstream.EnumConverter;
import com.atlassian.spring.container.ContainerManager;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Ordering;
import com.galbevel.confluence.plugin.archiving.model.bandana.upgrade.ContentArchivingSettingsPre400;
import com.galbevel.confluence.plugin.archiving.model.bandana.upgrade.ContentArchivingSettingsPre410;
import com.galbevel.confluence.plugin.archiving.model.bandana.upgrade.ContentArchivingSettingsPre510;
import com.galbevel.confluence.plugin.archiving.model.bandana.upgrade.ContentArchivingSettingsPre620;
import com.galbevel.confluence.plugin.archiving.model.type.ContentArchivingStrategyType;
import com.galbevel.confluence.plugin.archiving.service.support.StableXStream;
import com.thoughtworks.xstream.XStream;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;

/**
 * Loads persisted archiving settings and configurations.
 */
@Deprecated // only for upgrades
public class ContentArchivingSettingsBandanaManager {
	private static Logger log = Logger.getLogger(ContentArchivingSettingsBandanaManager.class);
	
	private static final String ARCHIVING_CONFIGURATION_MAPPING_BANDANA_KEY = "com.galbevel.confluence.plugin.archiving.configurationMapping";
	private static final String ARCHIVING_CONFIGURATION_BANDANA_KEY = "com.galbevel.confluence.plugin.archiving.configuration";
	/**
	 * The same key is used in every space; the space context passed with it keeps the values
	 * apart.
	 */
	private static final String ARCHIVING_SETTINGS_BANDANA_KEY = "com.galbevel.confluence.plugin.archiving.space.archivingSettings";

	private BandanaManager bandanaManager;
	/**
	 * Each manager has its own XStream, which every read goes through.
	 */
	private XStream xstream = new StableXStream(); 
	
	public ContentArchivingSettingsBandanaManager() {
        // The EnumConverter is registered before any read so that enum fields in stored XML can be
        // converted.
        xstream.registerConverter(new EnumConverter());
		// autowire dependencies
		ContainerManager.autowireComponent(this);
	}

	/**
	 * Setter through which the container autowiring in the constructor can supply the store.
	 */
	public void setBandanaManager(BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}
	
	public synchronized ContentArchivingSettingsPre620 getResolvedArchivingSettings(String spaceKey) {
		log.trace(String.format("Loading resolved settings for <%s>", spaceKey));
		ContentArchivingSettingsPre620 settings = getSpaceArchivingSettings(spaceKey);
		// Zero means the space keeps its own settings. For example, an id of 3 replaces them
		// entirely with whatever is stored under the configuration.3 key, or with defaults if
		// nothing is stored there.
		if (settings.getGlobalConfigurationId() != 0) {
			log.trace(String.format("Loading configuration #%d", settings.getGlobalConfigurationId()));
			settings = getGlobalArchivingConfiguration(settings.getGlobalConfigurationId());
		}
		return settings;
	}
	
	public synchronized Map<Long, Set<String>> getConfigurationToSpaceMapping() {
		Map<Long, Set<String>> configurationToSpaceMapping;
		Object persistentObject = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, ARCHIVING_CONFIGURATION_MAPPING_BANDANA_KEY, false);
		// With no stored mapping the result is an empty map, so getGlobalArchivingConfigurations
		// then returns an empty map too.
		if (persistentObject == null) {
			// default configurationToSpaceMapping
			configurationToSpaceMapping = new HashMap<Long, Set<String>>();
		} else {
			// The mapping is kept as an XML string; any other stored type would fail this cast.
			configurationToSpaceMapping = (Map<Long, Set<String>>) xstream.fromXML((String) persistentObject);
		}
		return configurationToSpaceMapping;		
	}
	
	public synchronized Map<Long, ContentArchivingSettingsPre620> getGlobalArchivingConfigurations() {
		Map<Long, ContentArchivingSettingsPre620> configurations = new HashMap<Long, ContentArchivingSettingsPre620>();
		Map<Long, Set<String>> configurationToSpaceMapping = getConfigurationToSpaceMapping();
		log.trace(String.format("%d mapped configurations loaded", configurationToSpaceMapping.keySet().size()));
		// Only ids listed in the mapping are loaded; a configuration stored without a mapping
		// entry is not returned here.
		for (Long configurationId : configurationToSpaceMapping.keySet()) {
			ContentArchivingSettingsPre620 settings = getGlobalArchivingConfiguration(configurationId);
			configurations.put(configurationId, settings);
		}

		// sort by settings, then by configuration id
		Ordering<Long> ordering = Ordering.natural()
				.onResultOf(Functions.forMap(configurations))
				.compound(Ordering.natural());
		// The returned map is immutable, so callers must copy it before changing it.
		return ImmutableSortedMap.copyOf(configurations, ordering);
	}
	
	public synchronized ContentArchivingSettingsPre620 getGlobalArchivingConfiguration(long configurationId) {
		return getArchivingSettings(ConfluenceBandanaContext.GLOBAL_CONTEXT, getGlobalArchivingConfigurationKey(configurationId));
	}

	/**
	 * For example, id 7 gives "com.galbevel.confluence.plugin.archiving.configuration.7".
	 */
	private static String getGlobalArchivingConfigurationKey(long configurationId) {
		return String.format("%s.%d", ARCHIVING_CONFIGURATION_BANDANA_KEY, configurationId);
	}

	public synchronized ContentArchivingSettingsPre620 getSpaceArchivingSettings(String spaceKey) {
		// Building the context from the space key gives each space its own namespace for the
		// shared key.
		return getArchivingSettings(new ConfluenceBandanaContext(spaceKey), ARCHIVING_SETTINGS_BANDANA_KEY);
	}
	
	/**
	 * Never returns null; the branch is chosen by the stored value's form: XML string, current
	 * object, other object or nothing.
	 */
	private synchronized ContentArchivingSettingsPre620 getArchivingSettings(ConfluenceBandanaContext bandanaContext, String bandanaKey) {
		ContentArchivingSettingsPre620 settings = null;
		Object persistentObject = bandanaManager.getValue(bandanaContext, bandanaKey, false);
		if (persistentObject != null) {
			log.trace(String.format("Persistent XML:\n%s", persistentObject));
			if (persistentObject instanceof String) {
				String persistentString = (String) persistentObject;
				// The version marker is matched as a plain substring of the XML, and any string
				// without one of the three markers falls through to the oldest format.
				if (persistentString.contains("<version>5.1.0</version>")) {
					String rewrittenPersistentString;
					// Two renames are needed: the first moves the old package name into the
					// bandana package, and the second maps that bandana name to the Pre620 class,
					// so XML using either older name decodes straight to Pre620.
					rewrittenPersistentString = StringUtils.replace(persistentString,
							"com.galbevel.confluence.plugin.archiving.model.ContentArchivingSettings",
							"com.galbevel.confluence.plugin.archiving.model.bandana.ContentArchivingSettings");
					rewrittenPersistentString = StringUtils.replace(rewrittenPersistentString,
							"com.galbevel.confluence.plugin.archiving.model.bandana.ContentArchivingSettings",
							"com.galbevel.confluence.plugin.archiving.model.bandana.upgrade.ContentArchivingSettingsPre620");
					settings = (ContentArchivingSettingsPre620) xstream.fromXML(rewrittenPersistentString);
				} else if (persistentString.contains("<version>4.1.0</version>")) {
					String rewrittenPersistentString = StringUtils.replace(persistentString,
									"com.galbevel.confluence.plugin.archiving.model.ContentArchivingSettings",
									"com.galbevel.confluence.plugin.archiving.model.bandana.upgrade.ContentArchivingSettingsPre510");
					// 4.1.0 data is decoded as Pre510 and copied property by property, matched by
					// name and type.
					ContentArchivingSettingsPre510 settingsPre510 = (ContentArchivingSettingsPre510) xstream.fromXML(rewrittenPersistentString);
					settings = new ContentArchivingSettingsPre620();
					BeanUtils.copyProperties(settingsPre510, settings);
					// Set after the copy, so every 4.1.0 record ends with COPY_AND_TRASH whatever
					// the copy produced.
					settings.setArchivingStrategyType(ContentArchivingStrategyType.COPY_AND_TRASH);
				} else if (persistentString.contains("<version>4.0.0</version>")) {
					String rewrittenPersistentString = StringUtils.replace(persistentString,
							"com.galbevel.confluence.plugin.archiving.model.ContentArchivingSettings",
							"com.galbevel.confluence.plugin.archiving.model.bandana.upgrade.ContentArchivingSettingsPre410");
					ContentArchivingSettingsPre410 settingsPre410 = (ContentArchivingSettingsPre410) xstream.fromXML(rewrittenPersistentString);
					settings = new ContentArchivingSettingsPre620();
					// Unlike the 4.1.0 branch, no strategy is set here, so the strategy is
					// whatever the copy and the Pre620 defaults leave.
					BeanUtils.copyProperties(settingsPre410, settings);
				} else {
					// The oldest form has different property names, so it is mapped field by field
					// instead of with copyProperties.
					String rewrittenPersistentString = StringUtils.replace(persistentString,
							"com.galbevel.confluence.plugin.archiving.model.ContentArchivingSettings",
							"com.galbevel.confluence.plugin.archiving.model.bandana.upgrade.ContentArchivingSettingsPre400");
					ContentArchivingSettingsPre400 settingsPre400 = (ContentArchivingSettingsPre400) xstream.fromXML(rewrittenPersistentString);
					settings = new ContentArchivingSettingsPre620();
					// The old configuration field becomes the global configuration id that
					// getResolvedArchivingSettings follows when it is nonzero.
					settings.setGlobalConfigurationId(settingsPre400.getConfiguration());
					settings.setName(settingsPre400.getName());
					settings.setScheduledRunsEnabled(settingsPre400.isScheduledArchivingEnabled());
					settings.setPageViewTrackingByAgeEnabled(settingsPre400.isViewEnabled());
					settings.setPageViewAlertAge(settingsPre400.getViewAge());
					// The old lifecycle flag drives both expiration tracking by age and by label,
					// just as the old archiving flag below drives both archiving by age and by
					// label.
					settings.setPageExpirationTrackingByAgeEnabled(settingsPre400.isLifecycleEnabled());
					settings.setPageExpirationAlertAge(settingsPre400.getExpiryAge());
					settings.setPageExpirationTrackingByLabelEnabled(settingsPre400.isLifecycleEnabled());
					settings.setPageArchivingByAgeEnabled(settingsPre400.isArchivingEnabled());
					settings.setPageArchivingAge(settingsPre400.getAutoArchivingAge());
					settings.setPageArchivingByLabelEnabled(settingsPre400.isArchivingEnabled());
					settings.setArchiveSpaceHidden(settingsPre400.isArchiveSpaceHidden());
					settings.setArchivingReasonRequired(settingsPre400.isArchivingReasonRequired());
				}	
			} else if (persistentObject instanceof ContentArchivingSettingsPre620) {
				// An object already of the target type is used directly and then goes through
				// sanitize like the others.
				settings = (ContentArchivingSettingsPre620) persistentObject;
			} else {
				// Any other stored object gives the properties whose names and types match; the
				// rest keep the Pre620 defaults.
				settings = new ContentArchivingSettingsPre620();
				BeanUtils.copyProperties(persistentObject, settings);
			}
		} else {
			// Nothing stored gives a fresh default object, so callers never need a null check.
			settings = new ContentArchivingSettingsPre620();
		}
		// sanitize runs on every path and gets the context and key the value was read from.
		settings.sanitize(bandanaContext, bandanaKey);
		return settings;
	}

}
