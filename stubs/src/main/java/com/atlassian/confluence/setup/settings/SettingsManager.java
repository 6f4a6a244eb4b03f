package com.atlassian.confluence.setup.settings;

/** Stand-in of the host: keeps the global settings of the site. */
public interface SettingsManager {

    Settings getGlobalSettings();
}
