package com.galbevel.confluence.plugin.archiving.service.task.base;

import com.atlassian.confluence.spaces.Space;
import com.galbevel.confluence.plugin.archiving.service.task.progress.ProgressTracker;

/**
 * A step of a long running task. This may be a single space or any other grouping of pages, such as all pages in review, or all pages in deprecation, etc.
 * 
 */
public interface LongRunningTaskStep {
    /**
     * Code-friendly name of step, such as "getCandidates".
     * 
     * @return code-friendly name of step.
     */
    String getName();

    /**
     * If true, the step will be executed for the provided space, otherwise the step will be skipped.
     * 
     * @param space
     *            space for which {@link #execute(Space, int, int, ProgressTracker)} may be called.
     * @return true if step should be executed for the given space, otherwise false.
     */
    boolean shouldBeExecuted(Space space);

    /**
     * Execute step for the given space.
     * 
     * @param space
     *            execute step for the given space
     * @param totalSpaceCount
     *            total number of spaces that will be operated on.
     * @param spaceIndex
     *            index of space being operated on, where 1 is the first index.
     * @param progressTracker
     *            progress tracker to update.
     */
    void execute(Space space, int totalSpaceCount, int spaceIndex, ProgressTracker progressTracker);
}
