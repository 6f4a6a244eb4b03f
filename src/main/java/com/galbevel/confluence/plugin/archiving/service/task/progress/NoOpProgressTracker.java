/*
 * Accepts every progress call and discards it. Code that requires a ProgressTracker can run with
 * it without recording anything, and because there is no state, repeated or out-of-order calls
 * have no effect.
 */
package com.galbevel.confluence.plugin.archiving.service.task.progress;

public class NoOpProgressTracker implements ProgressTracker {

    @Override
    public void setInProgressMessage(String message) {
    }

    @Override
    public void setPercentage(int count, int total) {
    }

    @Override
    public void setPercentage(int percentageComplete) {
    }

    @Override
    public void incrementCurrentCount() {
    }

    @Override
    public void markCompleted() {
    }

    @Override
    public void setStatus(String status) {
    }

    @Override
    public void setCurrentCount(int currentCount) {
    }

    @Override
    public void setTotalObjects(int total) {
    }

    @Override
    public void setCompletedSuccessfully(boolean completedSuccessfully) {
    }

}
