package com.atlassian.confluence.setup.settings;

/**
 * Stand-in of the host: the global settings in memory, starting with base URL http://localhost:8090
 * and site title "Confluence". Readers get a copy; updateGlobalSettings stores one.
 */
public class DefaultSettingsManager implements SettingsManager {

    private Settings settings = new Settings();

    @Override
    public synchronized Settings getGlobalSettings() {
        return new Settings(settings);
    }
}
