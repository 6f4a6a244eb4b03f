/*
 * Scheduled job that asks the shared task manager for a global content quality analyzer task. It
 * starts that task only when no other long-running task is running, so it cannot overlap with
 * archiving or another analysis.
 */
package com.galbevel.confluence.plugin.archiving.job;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Content Quality Analyzer job implementation.
 */
public class ContentQualityAnalyzerJob extends AbstractArchivingJob
{
    //
    //
    // static fields
    //
    private static Logger logger = Logger.getLogger(ContentQualityAnalyzerJob.class);


    //
    //
    // abstract class implementation
    //

    /** {@inheritDoc} */
    @Override
    public void doBusinessLogic(final JobExecutionContext jobExecutionContext) throws JobExecutionException
    {
        // A new task is created each run even if the conflict check then rejects it. The rejection
        // is logged as a warning by the base class.
        this.startLongRunningTaskIfNotConflicting(contentLifecycleLongRunningTaskManager.createGlobalContentQualityAnalyzerLongRunningTask());
    }



    //
    //
    // protected methods
    //
    @Override
    protected String getName()
    {
        // Used only in the debug messages written around each run.
        return "Content Quality Analysis";
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }
}
