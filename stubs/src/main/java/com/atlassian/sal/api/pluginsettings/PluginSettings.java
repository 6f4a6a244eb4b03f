package com.atlassian.sal.api.pluginsettings;

/** Stand-in of the host: the plug-in settings of one scope, a map of keyed values. */
public interface PluginSettings {

    /** The stored value, or null. */
    Object get(String key);

    /** Stores the value (null removes it) and returns the previous one. */
    Object put(String key, Object value);

    /** Removes the value and returns it. */
    Object remove(String key);
}
