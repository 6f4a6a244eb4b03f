package com.atlassian.confluence.internal.longrunning;

import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;

/** Stand-in of the host: the internal face of the long-running task manager. */
public interface LongRunningTaskManagerInternal extends LongRunningTaskManager {
}
