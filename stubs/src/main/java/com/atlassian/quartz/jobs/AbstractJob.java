package com.atlassian.quartz.jobs;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/** Stand-in of the host: base of the host's Quartz jobs; execute() runs doExecute(). */
public abstract class AbstractJob implements Job {

    protected AbstractJob() {
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        doExecute(context);
    }

    public abstract void doExecute(JobExecutionContext context) throws JobExecutionException;
}
