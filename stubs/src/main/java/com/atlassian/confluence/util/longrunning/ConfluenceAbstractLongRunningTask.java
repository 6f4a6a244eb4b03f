package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.core.util.ProgressMeter;

/**
 * Stand-in of the host: base of long-running tasks. run() times the task and calls runInternal();
 * everything of LongRunningTask but getName() is answered from the clock and from {@link #progress}.
 */
public abstract class ConfluenceAbstractLongRunningTask implements LongRunningTask {

    /** The task's progress; subclasses may replace it. */
    protected ProgressMeter progress = new ProgressMeter();

    private volatile long startTime = -1;
    private volatile long stopTime = -1;

    protected ConfluenceAbstractLongRunningTask() {
    }

    /** Starts the clock, runs runInternal() and stops the clock, even when runInternal() fails. */
    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        stopTime = -1;
        try {
            runInternal();
        } finally {
            stopTime = System.currentTimeMillis();
        }
    }

    /** The task's work. */
    protected abstract void runInternal();

    /** Null: the task has no i18n name key unless a subclass gives one. */
    @Override
    public String getNameKey() {
        return null;
    }

    @Override
    public String getCurrentStatus() {
        return progress.getStatus();
    }

    @Override
    public int getPercentageComplete() {
        return progress.getPercentageComplete();
    }

    @Override
    public boolean isSuccessful() {
        return progress.isCompletedSuccessfully();
    }

    /** True once run() has returned or the progress has reached 100%. */
    @Override
    public boolean isComplete() {
        return stopTime >= 0 || progress.getPercentageComplete() >= 100;
    }

    /** Milliseconds from the start of run() to its end, or to now while it runs; 0 before it starts. */
    @Override
    public long getElapsedTime() {
        long start = startTime;
        if (start < 0) {
            return 0;
        }
        long stop = stopTime;
        return (stop >= 0 ? stop : System.currentTimeMillis()) - start;
    }

    /** For example "1 minute, 5 seconds". */
    @Override
    public String getPrettyElapsedTime() {
        return prettyDuration(getElapsedTime());
    }

    /** The time left, estimated from the elapsed time and the percentage; "unknown" before any progress. */
    @Override
    public String getPrettyTimeRemaining() {
        int percentage = getPercentageComplete();
        if (percentage >= 100 || isComplete()) {
            return prettyDuration(0);
        }
        if (percentage <= 0) {
            return "unknown";
        }
        long elapsed = getElapsedTime();
        return prettyDuration(elapsed * (100 - percentage) / percentage);
    }

    /** Hours, minutes and seconds of a duration in words, zero parts left out; "0 seconds" for less than a second. */
    static String prettyDuration(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        StringBuilder text = new StringBuilder();
        appendPart(text, hours, "hour");
        appendPart(text, minutes, "minute");
        appendPart(text, secs, "second");
        return text.length() == 0 ? "0 seconds" : text.toString();
    }

    private static void appendPart(StringBuilder text, long amount, String unit) {
        if (amount > 0) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(amount).append(' ').append(unit).append(amount == 1 ? "" : "s");
        }
    }
}
