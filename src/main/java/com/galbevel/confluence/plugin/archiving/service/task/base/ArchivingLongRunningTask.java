package com.galbevel.confluence.plugin.archiving.service.task.base;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.fugue.Option;

/**
 * Identifies a long-running archiving task. getSpace should hold a value exactly when
 * isSpaceScoped is true.
 */
public interface ArchivingLongRunningTask {
    /**
     * Task IDs should be unique.
     * 
     * @return task ID.
     */
    String getTaskId();

    /**
     * Task names should be unique, and safe to use as IDs.
     * 
     * @return task name.
     */
    String getName();

    /**
     * If task is space oriented, then {@link #getSpace()} will return the task's Space instance.
     * 
     * @return task's space, or None if task is not space oriented.
     */
    Option<Space> getSpace();

    /**
     * True if task is space oriented, otherwise false.
     * 
     * @return true if task is space oriented, otherwise false.
     */
    boolean isSpaceScoped();
}
