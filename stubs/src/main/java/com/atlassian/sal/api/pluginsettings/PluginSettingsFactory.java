package com.atlassian.sal.api.pluginsettings;

/** Stand-in of the host: gives the plug-in settings of the global scope or of a keyed scope. */
public interface PluginSettingsFactory {

    PluginSettings createGlobalSettings();

    /** The settings of a scope named by a key (for example a space key); null is the global scope. */
    PluginSettings createSettingsForKey(String key);
}
