/*
 * Holds archiving settings in the pre-4.0 stored form, which the Bandana manager decodes from XML
 * and maps field by field onto the current settings type. Ages, names and flags are plain bean
 * properties, but the three feature flags have no setters of their own and change together through
 * setBehaviour, which parses a keyword string. Instances are ordered by name alone.
 */
package com.galbevel.confluence.plugin.archiving.model.bandana.upgrade;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class ContentArchivingSettingsPre400 implements Comparable<ContentArchivingSettingsPre400>, Serializable {
	/**
	 * Default ages given to each new instance: 200 not viewed, 365 not updated and 400 for
	 * automatic archiving.
	 */
	public static final long DEFAULT_NOT_VIEWED_AGE = 200;
	public static final long DEFAULT_NOT_UPDATED_AGE = 365;
	public static final long DEFAULT_AUTO_ARCHIVING_AGE = 400;
	
	/**
	 * Copied to the global configuration id on upgrade, where a nonzero value makes the space
	 * resolve to that configuration.
	 */
	private long configuration;
	private String name;
	private boolean scheduledArchivingEnabled = false;

	private boolean archiveSpaceHidden = true;
	private boolean archivingReasonRequired = false;
	private long viewAge = DEFAULT_NOT_VIEWED_AGE;
	private long expiryAge = DEFAULT_NOT_UPDATED_AGE;
	private long autoArchivingAge = DEFAULT_AUTO_ARCHIVING_AGE;
	
	/**
	 * View and lifecycle start on and archiving starts off; only setBehaviour can change them
	 * through this class.
	 */
	private boolean viewEnabled = true;
	private boolean lifecycleEnabled = true;
	private boolean archivingEnabled = false;
			
	public long getConfiguration() {
		return configuration;
	}

	public void setConfiguration(long configuration) {
		this.configuration = configuration;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isScheduledArchivingEnabled() {
		return scheduledArchivingEnabled;
	}

	public void setScheduledArchivingEnabled(boolean scheduledArchivingEnabled) {
		this.scheduledArchivingEnabled = scheduledArchivingEnabled;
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

	public long getViewAge() {
		return viewAge;
	}

	public void setViewAge(long viewAge) {
		this.viewAge = viewAge;
	}

	public long getExpiryAge() {
		return expiryAge;
	}

	public void setExpiryAge(long expiryAge) {
		this.expiryAge = expiryAge;
	}

	public long getAutoArchivingAge() {
		return autoArchivingAge;
	}

	public void setAutoArchivingAge(long autoArchivingAge) {
		this.autoArchivingAge = autoArchivingAge;
	}
	
	// enables each feature whose keyword appears in the behaviour string
	public void setBehaviour(String behaviour) {
		// Each keyword is checked on its own as a substring. For example, "view,archiving" gives
		// view true, lifecycle false and archiving true, and a null string turns all three off.
		viewEnabled = StringUtils.contains(behaviour, "view");
		lifecycleEnabled = StringUtils.contains(behaviour, "lifecycle");
		archivingEnabled = StringUtils.contains(behaviour, "archiving");
	}

	public boolean isViewEnabled() {
		return viewEnabled;
	}

	public boolean isLifecycleEnabled() {
		return lifecycleEnabled;
	}

	public boolean isArchivingEnabled() {
		return archivingEnabled;
	}

	@Override
	public int compareTo(ContentArchivingSettingsPre400 o) {
		// Only names are compared, so two settings with the same name compare as equal even if
		// every other field differs.
		return name.compareTo(o.getName());
	}

}
