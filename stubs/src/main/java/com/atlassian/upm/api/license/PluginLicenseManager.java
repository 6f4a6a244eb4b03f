package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** Stand-in of the host: the licence manager of one plug-in. */
public interface PluginLicenseManager {

    /** The installed licence, none() when the plug-in is unlicensed. */
    Option<PluginLicense> getLicense();
}
