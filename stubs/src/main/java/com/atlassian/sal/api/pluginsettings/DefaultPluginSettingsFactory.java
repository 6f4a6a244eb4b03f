package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the host: plug-in settings in memory. Every PluginSettings of the same scope reads and
 * writes the same map.
 */
public class DefaultPluginSettingsFactory implements PluginSettingsFactory {

    /** Scope name of the global settings (a key can't be empty, so it can't clash). */
    private static final String GLOBAL = "";

    private final Map<String, Map<String, Object>> scopes = new ConcurrentHashMap<String, Map<String, Object>>();

    @Override
    public PluginSettings createGlobalSettings() {
        return new ScopedSettings(scope(GLOBAL));
    }

    private Map<String, Object> scope(String name) {
        return scopes.computeIfAbsent(name, n -> new ConcurrentHashMap<String, Object>());
    }

    /** The settings of one scope, backed by the scope's shared map. */
    private static final class ScopedSettings implements PluginSettings {
        private final Map<String, Object> values;

        ScopedSettings(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public Object put(String key, Object value) {
            return value == null ? values.remove(key) : values.put(key, value);
        }

        @Override
        public Object remove(String key) {
            return values.remove(key);
        }
    }
}
