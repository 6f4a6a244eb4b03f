package com.atlassian.plugin;

import java.util.Collection;

/** Stand-in of the host: finds installed plug-ins. */
public interface PluginAccessor {

    /** The plug-in of that key, or null. */
    Plugin getPlugin(String key);

    Collection<Plugin> getPlugins();
}
