package com.atlassian.sal.api.pluginsettings;

/** Stand-in of the host: gives the plug-in settings of the global scope or of a keyed scope. */
public interface PluginSettingsFactory {

    PluginSettings createGlobalSettings();
}
