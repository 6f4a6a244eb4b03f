/*
 * Checks that each configuration read back from the new store matches the legacy settings it was
 * copied from, and throws IllegalStateException at the first mismatch. Each of the two entry
 * points first checks the scope fields that set global and space-scoped configurations apart, then
 * runs one shared property-by-property comparison. Every comparison goes through a single
 * null-tolerant equality helper, so the first differing pair stops the check and later properties
 * are not compared.
 */
package com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v2;

import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.bandana.upgrade.ContentArchivingSettingsPre620;

/**
 * Holds only static methods and no state, and is package-private, so only the migration code in
 * this package calls it.
 */
class ContentArchivingConfigurationMigrationIntegrityChecker {
	/**
	 * Prepended to every mismatch message so a failed comparison can be told apart from other
	 * IllegalStateExceptions in the upgrade log.
	 */
	private static final String ERROR_MESSAGE_PREFIX = "Data integrity error in migrated archiving configuration: ";
	
	static void compareGlobalConfigs(ContentArchivingSettingsPre620 legacyConfig, ContentArchivingConfiguration migratedConfig) {
		// A global configuration must have a null space key and a null global configuration id,
		// because that is how the migrator builds one.
		checkEquality(null, migratedConfig.getSpaceKey()); // a global config has no space key
		checkEquality(null, migratedConfig.getGlobalConfigurationId()); // a global config is not supposed to have the corresponding property set
		
		checkEqualityOfCommonProperties(legacyConfig, migratedConfig);
	}
	
	/**
	 * expectedGlobalConfigurationId may be null; a null expected id passes only when the migrated
	 * id is also null, since two nulls count as equal.
	 */
	static void compareSpaceScopedConfigs(String spaceKey, ContentArchivingSettingsPre620 legacyConfig, ContentArchivingConfiguration migratedConfig, Integer expectedGlobalConfigurationId) {
		checkEquality(spaceKey, migratedConfig.getSpaceKey());
		checkEquality(expectedGlobalConfigurationId, migratedConfig.getGlobalConfigurationId());
		
		checkEqualityOfCommonProperties(legacyConfig, migratedConfig);
	}
	
	/**
	 * Legacy and migrated getter names differ in places, such as scheduled runs against global
	 * runs and a singular supervisor against plural supervisors. Each line here fixes which legacy
	 * value must match which migrated one, so a renamed or added property needs its pair updated
	 * here and in the migrator's constructor call.
	 */
	private static void checkEqualityOfCommonProperties(ContentArchivingSettingsPre620 legacyConfig, ContentArchivingConfiguration migratedConfig) {
		checkEquality(legacyConfig.getName(), migratedConfig.getName());
		checkEquality(legacyConfig.isScheduledRunsEnabled(), migratedConfig.isGlobalRunsEnabled());
		checkEquality(legacyConfig.isPageViewTrackingByAgeEnabled(), migratedConfig.isPageViewTrackingByAgeEnabled());
		checkEquality(legacyConfig.getPageViewAlertAge(), migratedConfig.getPageViewAlertAge());
		checkEquality(legacyConfig.isNotifyAuthorOnPageView(), migratedConfig.isNotifyAuthorOnPageView());
		checkEquality(legacyConfig.isNotifyLastModifierOnPageView(), migratedConfig.isNotifyLastModifierOnPageView());
		checkEquality(legacyConfig.isNotifySpaceAdminsOnPageView(), migratedConfig.isNotifySpaceAdminsOnPageView());
		checkEquality(legacyConfig.isNotifySpaceCreatorOnPageView(), migratedConfig.isNotifySpaceCreatorOnPageView());
		checkEquality(legacyConfig.isNotifySupervisorOnPageView(), migratedConfig.isNotifySupervisorsOnPageView());
		checkEquality(legacyConfig.getSupervisorOnPageView(), migratedConfig.getSupervisorsOnPageView());
		checkEquality(legacyConfig.isPageExpirationTrackingByAgeEnabled(), migratedConfig.isPageExpirationTrackingByAgeEnabled());
		checkEquality(legacyConfig.getPageExpirationAlertAge(), migratedConfig.getPageExpirationAlertAge());
		checkEquality(legacyConfig.isPageExpirationTrackingByLabelEnabled(), migratedConfig.isPageExpirationTrackingByLabelEnabled());
		checkEquality(legacyConfig.isNotifyAuthorOnPageExpiration(), migratedConfig.isNotifyAuthorOnPageExpiration());
		checkEquality(legacyConfig.isNotifyLastModifierOnPageExpiration(), migratedConfig.isNotifyLastModifierOnPageExpiration());
		checkEquality(legacyConfig.isNotifySpaceAdminsOnPageExpiration(), migratedConfig.isNotifySpaceAdminsOnPageExpiration());
		checkEquality(legacyConfig.isNotifySpaceCreatorOnPageExpiration(), migratedConfig.isNotifySpaceCreatorOnPageExpiration());
		checkEquality(legacyConfig.isNotifySupervisorOnPageExpiration(), migratedConfig.isNotifySupervisorsOnPageExpiration());
		checkEquality(legacyConfig.getSupervisorOnPageExpiration(), migratedConfig.getSupervisorsOnPageExpiration());
		checkEquality(legacyConfig.isPageArchivingByViewAgeEnabled(), migratedConfig.isPageArchivingByViewAgeEnabled());
		checkEquality(legacyConfig.getPageArchivingViewAge(), migratedConfig.getPageArchivingViewAge());
		checkEquality(legacyConfig.isPageArchivingOperatorAnd(), migratedConfig.isPageArchivingOperatorAnd());
		checkEquality(legacyConfig.isPageArchivingByAgeEnabled(), migratedConfig.isPageArchivingByAgeEnabled());
		checkEquality(legacyConfig.getPageArchivingAge(), migratedConfig.getPageArchivingAge());
		checkEquality(legacyConfig.isPageArchivingByLabelEnabled(), migratedConfig.isPageArchivingByLabelEnabled());
		checkEquality(legacyConfig.isNotifyAuthorOnPageArchiving(), migratedConfig.isNotifyAuthorOnPageArchiving());
		checkEquality(legacyConfig.isNotifyLastModifierOnPageArchiving(), migratedConfig.isNotifyLastModifierOnPageArchiving());
		checkEquality(legacyConfig.isNotifySpaceAdminsOnPageArchiving(), migratedConfig.isNotifySpaceAdminsOnPageArchiving());
		checkEquality(legacyConfig.isNotifySpaceCreatorOnPageArchiving(), migratedConfig.isNotifySpaceCreatorOnPageArchiving());
		checkEquality(legacyConfig.isNotifySupervisorOnPageArchiving(), migratedConfig.isNotifySupervisorsOnPageArchiving());
		checkEquality(legacyConfig.getSupervisorOnPageArchiving(), migratedConfig.getSupervisorsOnPageArchiving());
		checkEquality(legacyConfig.getArchivingStrategyType(), migratedConfig.getArchivingStrategyType());
		checkEquality(legacyConfig.getPageArchivingActor(), migratedConfig.getPageArchivingActor());
		checkEquality(legacyConfig.isArchiveSpaceHidden(), migratedConfig.isArchiveSpaceHidden());
		checkEquality(legacyConfig.isArchivingReasonRequired(), migratedConfig.isArchivingReasonRequired());
	}
	
	/**
	 * Two nulls match, a null against a non-null fails, and otherwise a.equals(b) decides.
	 * Primitives arrive boxed, so both sides must box to the same type: Integer 5 does not equal
	 * Long 5.
	 */
	private static void checkEquality(final Object a, final Object b) {
		boolean ok;
		
		if (a == null) {
			ok = (b == null);
		} else {
			ok = a.equals(b);
		}
		
		if(!ok) {
			// The prefix is joined into the format string, and the values are rendered with
			// toString, with null rendered as "null"; comparing true with false yields a message
			// ending "<true> does not equal to <false>".
			throw new IllegalStateException(String.format(ERROR_MESSAGE_PREFIX + "<%s> does not equal to <%s>", a, b));
		}
	}
}
