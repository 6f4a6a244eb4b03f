package com.galbevel.confluence.plugin.archiving.service.task.model;

/**
 * Class <code>LongRunningTaskControl</code> holds the mutable state used for task execution control.
 */
public class LongRunningTaskControl {

    /**
     * Starts false and can only be switched to true; a stop request cannot be withdrawn once made.
     */
    private boolean gracefulStopRequested = false;

    /**
     * @return initial (unmodified) control state
     */
    public static LongRunningTaskControl initialState() {
        return new LongRunningTaskControl();
    }

    /**
     * Mutative state updater.
     */
    public void requestGracefulStop() {
        gracefulStopRequested = true;
    }

    /**
     * @return true if a graceful stop was requested, false otherwise
     */
    public boolean isGracefulStopRequested() {
        return gracefulStopRequested;

    }
}
