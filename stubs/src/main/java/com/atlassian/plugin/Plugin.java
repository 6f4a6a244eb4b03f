package com.atlassian.plugin;

/** Stand-in of the host: an installed plug-in. */
public interface Plugin {

    String getKey();

    String getName();

    PluginInformation getPluginInformation();
}
