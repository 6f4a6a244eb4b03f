package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.user.User;

/** Stand-in of the host: starts long-running tasks on their own threads and keeps them by id. */
public interface LongRunningTaskManager {

    /** Starts (or queues) the task for the user and returns its new id. */
    LongRunningTaskId startLongRunningTask(User user, LongRunningTask task);

    /** The tracked task of that id, or null when unknown or no longer tracked. */
    LongRunningTask getLongRunningTask(User user, LongRunningTaskId taskId);

    /** Forgets the task (a running task runs on). */
    void stopTrackingLongRunningTask(LongRunningTaskId taskId);
}
