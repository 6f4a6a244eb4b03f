package com.atlassian.confluence.core;

/**
 * Stand-in of the host: options of a content save (whether notifications and events are
 * suppressed, whether the last modifier and date are updated).
 */
public interface SaveContext {

    boolean isSuppressNotifications();

    boolean isUpdateLastModifier();

    boolean isSuppressEvents();
}
