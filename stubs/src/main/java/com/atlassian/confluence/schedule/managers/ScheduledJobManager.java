package com.atlassian.confluence.schedule.managers;

/** Stand-in of the host: the scheduled-job manager (opaque: the plug-in only keeps it). */
public interface ScheduledJobManager {
}
