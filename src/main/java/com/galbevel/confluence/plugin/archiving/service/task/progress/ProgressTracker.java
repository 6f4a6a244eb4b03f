/*
 * Declares the progress operations that tasks and their steps call: counts, totals, percentages,
 * status text and completion flags.
 */
package com.galbevel.confluence.plugin.archiving.service.task.progress;

public interface ProgressTracker {
    void setInProgressMessage(String message);

    void setPercentage(int count, int total);

    void setPercentage(int percentageComplete);

    void incrementCurrentCount();

    void markCompleted();

    void setStatus(String status);

    void setCurrentCount(int currentCount);

    void setTotalObjects(int total);

    void setCompletedSuccessfully(boolean completedSuccess);
}
