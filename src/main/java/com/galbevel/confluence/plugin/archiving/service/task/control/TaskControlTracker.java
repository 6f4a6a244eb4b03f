package com.galbevel.confluence.plugin.archiving.service.task.control;

/**
 * Interface <code>TaskControlTracker</code> provides a generic mechanism for task execution tracking and control.
 */
public interface TaskControlTracker {

    /**
     * This is a <strong>CHECKPOINT</strong> at which the task may exit early if a graceful stop was requested.
     */
    void gracefulStopCheckpoint();
}
