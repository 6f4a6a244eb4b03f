package com.atlassian.plugin;


/** Stand-in of the host: finds installed plug-ins. */
public interface PluginAccessor {

    /** The plug-in of that key, or null. */
    Plugin getPlugin(String key);
}
