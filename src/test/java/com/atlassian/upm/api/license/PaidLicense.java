package com.atlassian.upm.api.license;

import com.atlassian.confluence.standin.Host;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Test code alone: installs a valid paid licence in the stand-in host's licence manager, so that
 * tests can run what the plug-in does behind its licence check.
 */
public final class PaidLicense {

	private PaidLicense() {
	}

	public static void install(Host host) {
		install(host, Option::none);
	}

	/** Installs the given licence, e.g. one whose check holds a task until the test lets it go. */
	public static void install(Host host, PluginLicense license) {
		((DefaultPluginLicenseManager) host.getBean(PluginLicenseManager.class)).license = Option.some(license);
	}
}
