package com.atlassian.bandana;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the host: Bandana in memory. Values are kept per context (contexts compare by value) and
 * a lookup climbs to the parent context when asked to.
 */
public class DefaultBandanaManager implements BandanaManager {

    private final Map<BandanaContext, Map<String, Object>> values = new ConcurrentHashMap<BandanaContext, Map<String, Object>>();

    @Override
    public Object getValue(BandanaContext context, String key, boolean lookUp) {
        BandanaContext current = context;
        while (current != null) {
            Map<String, Object> map = values.get(current);
            Object value = map != null ? map.get(key) : null;
            if (value != null || !lookUp || !current.hasParentContext()) {
                return value;
            }
            current = current.getParentContext();
        }
        return null;
    }

    @Override
    public Object getValue(BandanaContext context, String key) {
        return getValue(context, key, true);
    }

    @Override
    public void setValue(BandanaContext context, String key, Object value) {
        Map<String, Object> map = values.computeIfAbsent(context, c -> new ConcurrentHashMap<String, Object>());
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
