package com.atlassian.core.task.longrunning;

/** Stand-in of the host: a task run on its own thread by the long-running task manager, with its progress. */
public interface LongRunningTask extends Runnable {

    String getName();

    /** The i18n key of the name, or null. */
    String getNameKey();

    String getCurrentStatus();

    /** Milliseconds since the task started. */
    long getElapsedTime();

    String getPrettyElapsedTime();

    String getPrettyTimeRemaining();

    int getPercentageComplete();

    boolean isSuccessful();

    boolean isComplete();
}
