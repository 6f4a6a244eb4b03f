package com.atlassian.confluence.xwork;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the host: values an action keeps for the next request (after a redirect). A value put during one
 * request can be read during that request and the next one; the host loader calls {@link #nextRequest()} when a
 * request starts.
 */
public final class FlashScope {

    private static final Map<String, Object> PREVIOUS = new HashMap<>();
    private static final Map<String, Object> CURRENT = new HashMap<>();

    private FlashScope() {
    }

    public static synchronized void put(String key, Object value) {
        CURRENT.put(key, value);
    }

    /** The value put by this request or the one before it, or null. */
    public static synchronized Object get(String key) {
        return CURRENT.containsKey(key) ? CURRENT.get(key) : PREVIOUS.get(key);
    }

    /** Starts a request: what the last request put stays readable once more, older values go. */
    public static synchronized void nextRequest() {
        PREVIOUS.clear();
        PREVIOUS.putAll(CURRENT);
        CURRENT.clear();
    }
}
