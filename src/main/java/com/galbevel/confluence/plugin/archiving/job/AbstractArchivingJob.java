/*
 * Runs a scheduled Quartz job only when the status helper reports isDisposable(). Otherwise it
 * logs an error saying the plugin is not licensed and does nothing. Subclasses supply a name, a
 * logger and the work itself in doBusinessLogic. doExecute wraps that work with start and duration
 * debug messages and turns a JobExecutionException into an error log instead of letting it
 * propagate. startLongRunningTaskIfNotConflicting lets subclasses hand a task to the shared task
 * manager, which starts it only when no task is already running. All three setters must be called
 * before doExecute, because their fields are used without null checks.
 */
package com.galbevel.confluence.plugin.archiving.job;

import com.atlassian.fugue.Option;
import com.atlassian.quartz.jobs.AbstractJob;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleStatusHelper;
import com.galbevel.confluence.plugin.archiving.service.support.PluginHelper;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskManager;
import com.galbevel.confluence.plugin.archiving.service.task.base.AbstractArchivingLongRunningTask;
import com.galbevel.confluence.plugin.archiving.service.task.base.ArchivingLongRunningTask;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Abstract archiving job implementation.
 */
abstract class AbstractArchivingJob extends AbstractJob
{
    //
    //
    // static fields
    //
    private static Logger log = Logger.getLogger(AbstractArchivingJob.class);



    //
    //
    // instance fields
    //
    private ContentLifecycleStatusHelper contentLifecycleStatusHelper;

    /**
     * Protected so subclasses can ask the manager to create the task they pass to
     * startLongRunningTaskIfNotConflicting.
     */
    protected ContentLifecycleLongRunningTaskManager contentLifecycleLongRunningTaskManager;

    private PluginHelper pluginHelper;




    //
    //
    // spring injection
    //
    public void setContentLifecycleStatusHelper(ContentLifecycleStatusHelper contentLifecycleStatusHelper)
    {
        this.contentLifecycleStatusHelper = contentLifecycleStatusHelper;
    }

    /**
     * Under JavaBean naming the property behind this setter is longRunningTaskTracker, not the
     * field's name, so any wiring by name must use that property name.
     */
    public void setLongRunningTaskTracker(ContentLifecycleLongRunningTaskManager contentLifecycleLongRunningTaskManager)
    {
        this.contentLifecycleLongRunningTaskManager = contentLifecycleLongRunningTaskManager;
    }

    public void setPluginHelper(PluginHelper pluginHelper)
    {
        this.pluginHelper = pluginHelper;
    }




    //
    //
    // public methods
    //

    /**
     * {@inheritDoc}
     */
    public final void doExecute(final JobExecutionContext jobExecutionContext)
    {
        // Every run checks this gate, so the job's work never happens while the helper returns
        // false.
        if (contentLifecycleStatusHelper.isDisposable())
        {
            getLogger().debug(String.format("%s job started (version %s)", getName(), pluginHelper.getPluginVersion()));
            // The duration is measured in the finally block, so it is logged even when a runtime
            // exception escapes doBusinessLogic. For example, 2500 ms is logged as "2500 ms (2 s)"
            // because the division by 1000 truncates.
            long start = System.currentTimeMillis();
            try
            {
                doBusinessLogic(jobExecutionContext);
            }
            catch (JobExecutionException ex)
            {
                // Only JobExecutionException is caught here. It is logged with the Quartz job
                // detail name and the class-level logger rather than getName() and getLogger().
                log.error(String.format("Failed to execute job <%s>", jobExecutionContext.getJobDetail().getName()), ex);
            }
            finally
            {
                final long durationInMilliSeconds = System.currentTimeMillis() - start;
                getLogger().debug(String.format("%s job completed in %d ms (%d s)", getName(), durationInMilliSeconds, durationInMilliSeconds/1000));
            }
        }
        else
        {
            log.error("Better Content Archiving for Confluence is not licensed: follow the instructions written at https://www.vendor.example/products/better-content-archiving-for-confluence/buy and contact info[at]vendor.example");
        }
    }



    //
    //
    // interface definition
    //
    protected abstract String getName();

    protected abstract Logger getLogger();

    protected abstract void doBusinessLogic(final JobExecutionContext jobExecutionContext) throws JobExecutionException;




    //
    //
    // protected methods
    //
    protected void startLongRunningTaskIfNotConflicting(final AbstractArchivingLongRunningTask task)
    {
        final Option<ArchivingLongRunningTask> currentlyRunningTaskOption = contentLifecycleLongRunningTaskManager.getCurrentlyRunningTask();
        if (!currentlyRunningTaskOption.isDefined())
        {
            // Finished tasks are dropped from tracking before the new task is started and tracked.
            contentLifecycleLongRunningTaskManager.untrackFinishedTasks();
            contentLifecycleLongRunningTaskManager.startTask(task);
        }
        else
        {
            // The rejected task is not queued or retried. It is simply discarded until the next
            // scheduled run.
            log.warn(String.format("Failed to start the %s task as %s is already running", task.getName(), currentlyRunningTaskOption.get().getName()));
        }
    }

}
