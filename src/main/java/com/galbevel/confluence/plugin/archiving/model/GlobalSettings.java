/*
 * Holds plugin-wide settings: an optional trusted group name and an optional default global
 * configuration id. They are loaded from a GlobalSettingsAo or created with both values null, and
 * can then be changed through the setters.
 */
package com.galbevel.confluence.plugin.archiving.model;

import com.galbevel.confluence.plugin.archiving.model.ao.GlobalSettingsAo;

import org.apache.commons.lang.StringUtils;

public class GlobalSettings {

	/**
	 * Both defaults are null, so a fresh instance has no group and no configuration id.
	 */
	private static final String DEFAULT_TRUSTED_GROUP = null;
	private static final Integer DEFAULT_DEFAULT_GLOBAL_CONFIGURATION_ID = null;

	private String trustedGroup;
	private Integer defaultGlobalConfigurationId;

	/**
	 * Unlike the other fromAo methods, this does not check for null and fails with
	 * NullPointerException. A blank group from the row is kept as it is, because only the setter
	 * normalizes it.
	 */
	public static GlobalSettings fromAo(GlobalSettingsAo globalSettingsAo) {
		return new GlobalSettings(
				globalSettingsAo.getTrustedGroup(), globalSettingsAo.getDefaultGlobalConfigurationId());
	}

	public static GlobalSettings createDefault() {
		return new GlobalSettings(DEFAULT_TRUSTED_GROUP, DEFAULT_DEFAULT_GLOBAL_CONFIGURATION_ID);
	}

	private GlobalSettings(String trustedGroup, Integer defaultGlobalConfigurationId) {
		this.trustedGroup = trustedGroup;
		this.defaultGlobalConfigurationId = defaultGlobalConfigurationId;
	}

	public String getTrustedGroup() {
		return trustedGroup;
	}

	public void setTrustedGroup(String trustedGroup) {
		// Blank input, such as an empty or whitespace-only string, is stored as null, so callers
		// only need to check for null.
		this.trustedGroup = !StringUtils.isBlank(trustedGroup) ? trustedGroup : null;
	}

	public Integer getDefaultGlobalConfigurationId() {
		return defaultGlobalConfigurationId;
	}

	public void setDefaultGlobalConfigurationId(Integer defaultGlobalConfigurationId) {
		this.defaultGlobalConfigurationId = defaultGlobalConfigurationId;
	}

}
