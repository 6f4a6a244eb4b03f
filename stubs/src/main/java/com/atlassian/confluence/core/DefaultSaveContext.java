package com.atlassian.confluence.core;

/**
 * Stand-in of the host: the plain {@link SaveContext}, a value holding the three save options.
 */
public class DefaultSaveContext implements SaveContext {

    /** An ordinary save: notifications and events, last modifier updated. */
    public static final SaveContext DEFAULT = new DefaultSaveContext(false, true, false);

    /** A save without notifications; events still fire. */
    public static final SaveContext SUPPRESS_NOTIFICATIONS = new DefaultSaveContext(true, true, false);

    private final boolean suppressNotifications;
    private final boolean updateLastModifier;
    private final boolean suppressEvents;

    public DefaultSaveContext(boolean suppressNotifications, boolean updateLastModifier, boolean suppressEvents) {
        this.suppressNotifications = suppressNotifications;
        this.updateLastModifier = updateLastModifier;
        this.suppressEvents = suppressEvents;
    }

    @Override
    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }

    @Override
    public boolean isUpdateLastModifier() {
        return updateLastModifier;
    }

    @Override
    public boolean isSuppressEvents() {
        return suppressEvents;
    }

    @Override
    public String toString() {
        return "SaveContext[suppressNotifications=" + suppressNotifications + ", updateLastModifier="
                + updateLastModifier + ", suppressEvents=" + suppressEvents + "]";
    }
}
