package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/** Stand-in of the host: an installed plug-in licence; getError() is defined when the licence is invalid. */
public interface PluginLicense {

    Option<LicenseError> getError();
}
