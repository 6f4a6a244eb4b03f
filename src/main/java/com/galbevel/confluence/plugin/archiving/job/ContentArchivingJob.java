/*
 * Scheduled job that asks the shared task manager for a global content archiving task. It starts
 * that task only when no other long-running task is running, otherwise it logs a warning and skips
 * this run.
 */
package com.galbevel.confluence.plugin.archiving.job;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Content archiving job implementation.
 */
public class ContentArchivingJob extends AbstractArchivingJob
{
    //
    //
    // static fields
    //
    private static Logger logger = Logger.getLogger(ContentArchivingJob.class);


    //
    //
    // abstract class implementation
    //

    /**
     * {@inheritDoc}
     */
    @Override
    public void doBusinessLogic(final JobExecutionContext jobExecutionContext) throws JobExecutionException
    {
        // The task is created before the conflict check, so a run that finds another task running
        // still builds a task object, which is then dropped.
        this.startLongRunningTaskIfNotConflicting(contentLifecycleLongRunningTaskManager.createGlobalContentArchivingLongRunningTask());
    }



    //
    //
    // protected methods
    //
    @Override
    protected String getName()
    {
        // Appears in the base class's start and completion debug messages and is distinct from the
        // Quartz job detail name used in failure logs.
        return "Content Archiving";
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

}
