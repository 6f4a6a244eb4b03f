package com.atlassian.core.util;

/**
 * Stand-in of the host: the progress of a task: a count out of a total, the percentage complete, a
 * status text and whether it has completed successfully (true until told otherwise). Setting the count
 * or the total recomputes the percentage through {@link #setPercentage(int, int)}.
 * <p>
 * Each field is named as its getter, and the total and count come before the percentage and status, so
 * a field-based JSON mapper restores a meter exactly (the count's setter runs first, the stored
 * percentage and status then overwrite what it computed).
 */
public class ProgressMeter {

    private int total;
    private int currentCount;
    private int percentageComplete;
    private String status = "";
    private boolean completedSuccessfully = true;

    public ProgressMeter() {
    }

    public synchronized int getPercentageComplete() {
        return percentageComplete;
    }

    /** Sets the percentage itself. */
    public synchronized void setPercentage(int percentageComplete) {
        this.percentageComplete = percentageComplete;
    }

    /** Keeps the count and total and sets the percentage to count out of total (0 without a total). */
    public void setPercentage(int count, int total) {
        synchronized (this) {
            this.currentCount = count;
            this.total = total;
        }
        setPercentage(total > 0 ? (int) (count * 100L / total) : 0);
    }

    public synchronized int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        setPercentage(currentCount, getTotal());
    }

    public synchronized int getTotal() {
        return total;
    }

    public void setTotalObjects(int total) {
        setPercentage(getCurrentCount(), total);
    }

    public synchronized String getStatus() {
        return status;
    }

    public synchronized void setStatus(String status) {
        this.status = status;
    }

    public synchronized boolean isCompletedSuccessfully() {
        return completedSuccessfully;
    }

    public synchronized void setCompletedSuccessfully(boolean completedSuccessfully) {
        this.completedSuccessfully = completedSuccessfully;
    }
}
