package com.galbevel.confluence.plugin.archiving.service.task.control;

/**
 * Class <code>NoOpTaskControlTracker</code> is a <strong>NO OPERATION</strong> task control tracker that does nothing.
 */
public class NoOpTaskControlTracker implements TaskControlTracker {

    /**
     * Never stops the task; every checkpoint returns immediately.
     */
    @Override
    public void gracefulStopCheckpoint() {
        // NO OP - do nothing
    }
}
