/*
 * Mirrors the task currently running in the cluster so this node can show its progress and result.
 * runInternal polls the manager's running-task descriptor every 500 ms and copies the real
 * progress meter into this task's progress. Every fourth poll it checks whether the cluster-wide
 * lock is still held. Polling stops when the lock becomes free, or when the copied progress is
 * completed or failed. If the progress did not fail, the task marks cluster-wide progress
 * completed and copies the real task's result under its own task id. The template hooks that build
 * status texts and meters throw, because this runInternal never calls them. Name, elapsed time and
 * node name come from the real descriptor, and a placeholder descriptor is used when no task is
 * running.
 */
package com.galbevel.confluence.plugin.archiving.service.task;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.fugue.Option;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.galbevel.confluence.plugin.archiving.service.ContentArchivingManager;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleActorHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleStatusHelper;
import com.galbevel.confluence.plugin.archiving.service.support.PluginHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SpaceHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SqlHelper;
import com.galbevel.confluence.plugin.archiving.service.task.base.AbstractArchivingLongRunningTask;
import com.galbevel.confluence.plugin.archiving.service.task.model.LongRunningTaskDescriptor;
import com.galbevel.confluence.plugin.archiving.service.task.progress.SmartProgressMeter;
import com.galbevel.confluence.plugin.archiving.service.task.result.LongRunningTaskResult;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Track progress for the real task
 */
public class ProxyLongRunningTask extends AbstractArchivingLongRunningTask {
    private static final Logger log = Logger.getLogger(ProxyLongRunningTask.class);

    /**
     * Used as the name and node-name fields of the placeholder descriptor built when no task is
     * running.
     */
    private static final String UNKNOWN_NAME = "UNKNOWN_NAME";

    private static final int STATE_REFRESH_INTERVAL_IN_MILLIS = 500;

    /**
     * 1000 * 2 / 500 = 4, so the lock is checked on every fourth polling iteration.
     */
    private static final int CLUSTER_WIDE_LOCK_AVAILABILITY_CHECK_ITERATIONS = 1000 * 2 / STATE_REFRESH_INTERVAL_IN_MILLIS; // Every ~2s

    public ProxyLongRunningTask(PageManager pageManager, SpaceManager spaceManager,
                                TransactionTemplate transactionTemplate,
                                ContentLifecycleLongRunningTaskManager contentLifecycleLongRunningTaskManager,
                                ContentArchivingManager contentArchivingManager,
                                ContentLifecycleActorHelper contentLifecycleActorHelper,
                                ContentLifecycleStatusHelper contentLifecycleStatusHelper,
                                ContentLifecycleLongRunningTaskResultManager contentLifecycleLongRunningTaskResultManager,
                                PluginHelper pluginHelper, SpaceHelper spaceHelper, SqlHelper sqlHelper,
                                String nodeName) {
        // The space starts as none; the constructor then replaces it with the real task's space
        // when the descriptor names one.
        super(pageManager, spaceManager,
                transactionTemplate,
                contentLifecycleLongRunningTaskManager,
                contentArchivingManager,
                contentLifecycleActorHelper,
                contentLifecycleStatusHelper,
                contentLifecycleLongRunningTaskResultManager,
                pluginHelper,
                spaceHelper,
                sqlHelper,
                Option.none(),
                nodeName);

        refreshSpaceByRealSpaceKey(); // Initializing space per real task data
    }

    @Override
    public boolean isReal() {
        return false;
    }

    @Override
    protected void runInternal() {
        try {
            // Captured once for the log lines; the loop fetches the descriptor again on each pass
            // to pick up the latest progress meter.
            LongRunningTaskDescriptor realTaskDescriptor = getRealTaskDescriptor();

            log.debug(String.format("Proxy task started for real task <%s> on node <%s> (version %s)", realTaskDescriptor.getName(), realTaskDescriptor.getNodeName(), pluginHelper.getPluginVersion()));

            int iteration = 0;
            // Starts true, so iterations 1 to 3 sleep and repeat without any lock check; the first
            // check happens on iteration 4.
            boolean realTaskHoldingClusterWideLock = true;
            // The loop ends when the lock is found free, or when the copied progress reports
            // completed or failed.
            do {
                SmartProgressMeter realProgressMeter = getRealTaskDescriptor().getProgressMeter();
                // While the real task has no meter, the proxy keeps its current progress and
                // simply polls again.
                if (realProgressMeter != null) {
                    log.debug(String.format("Updating proxy task progress from real progress: %s", realProgressMeter));
                    replaceProgressWith(realProgressMeter);
                } else {
                    log.debug("Failed to find real progress yet");
                }

                // Make sure real task still in progress
                iteration++;
                // With an interval of 4, iterations 4, 8, 12 and so on check the lock, and the
                // rest skip the check.
                boolean checkClusterWideLockAvailability = iteration % CLUSTER_WIDE_LOCK_AVAILABILITY_CHECK_ITERATIONS == 0; // Not checked at every iteration
                if (checkClusterWideLockAvailability) {
                    // A free lock is read as the real task having ended.
                    realTaskHoldingClusterWideLock = !contentLifecycleLongRunningTaskManager.isClusterWideLockAvailable();
                    if (!realTaskHoldingClusterWideLock) {
                        log.debug("Stopping proxy task as real task not holding the lock any longer");
                    }
                }

                // Sleeping is skipped once the lock is free, so the loop exits at once.
                if (realTaskHoldingClusterWideLock) {
                    try {
                        Thread.sleep(STATE_REFRESH_INTERVAL_IN_MILLIS);
                    } catch (InterruptedException e) {
                        // Nothing to do
                    }
                }
            } while (realTaskHoldingClusterWideLock && !((SmartProgressMeter) progress).isCompleted() && !((SmartProgressMeter) progress).isFailed());

            // Notify progress only if task didn't fail
            if (!((SmartProgressMeter) progress).isFailed()) {
                // Ending because the lock was freed also counts as success here, unless the copied
                // meter reported failure.
                getClusterWideProgressTracker().markCompleted();

                log.debug("Copying result from real task to proxy task");

                String realTaskId = getRealTaskDescriptor().getTaskId();
                // The result is read by the real task's id and stored under the proxy's id, so a
                // lookup by either id finds it.
                LongRunningTaskResult result = contentLifecycleLongRunningTaskResultManager.getResult(realTaskId);
                contentLifecycleLongRunningTaskResultManager.putResult(getTaskId(), result);

                // Integer division gives whole seconds, so 12500 ms is logged as 12s.
                log.debug(String.format("Proxy task completed in %s (%ds)", StringUtils.uncapitalize(getPrettyElapsedTime()), getElapsedTime() / 1000));
            } else {
                // The status logged here is the one copied from the real task's meter.
                log.error(String.format("Proxy task stopped due to the real task <%s> failure on node <%s>: \"%s\"", realTaskDescriptor.getName(), realTaskDescriptor.getNodeName(), progress.getStatus()));
            }
        } catch (ThreadDeath ex) {
            // ThreadDeath is raised in a thread stopped via Thread.stop; catching it makes the
            // proxy log a warning and return.
            log.warn(String.format("Proxy task has been forcibly stopped (via its thread <%s>)", Thread.currentThread().getName()));
        }
    }

    @Override
    protected void execute() {
        // Never reached, because runInternal is overridden and does not call execute.
        throw new NotImplementedException();
    }

    @Override
    public String getName() {
        // Returns UNKNOWN_NAME when no task is running.
        return getRealTaskDescriptor().getName();
    }

    @Override
    protected SmartProgressMeter createProgressMeter() {
        throw new NotImplementedException();
    }

    @Override
    protected String getStartStatusHtml() {
        throw new NotImplementedException();
    }

    @Override
    protected String getCompletedStatusHtml() {
        throw new NotImplementedException();
    }

    @Override
    protected String getErrorStatusHtml(Exception cause) {
        throw new NotImplementedException();
    }

    @Override
    protected String getErrorLogText() {
        throw new NotImplementedException();
    }

    @Override
    public long getElapsedTime() {
        // Measured from the real task's start time; with the placeholder descriptor the start is
        // "now", so this gives about 0.
        return System.currentTimeMillis() - getRealTaskDescriptor().getStartTime();
    }

    public String getRealNodeName() {
        return getRealTaskDescriptor().getNodeName();
    }

    private LongRunningTaskDescriptor getRealTaskDescriptor() {
        // Null when no task is currently running in the cluster.
        LongRunningTaskDescriptor descriptor = contentLifecycleLongRunningTaskManager.getCurrentlyRunningTaskDescriptor();

        // The placeholder's start time is the current time, and its name and node name are
        // UNKNOWN_NAME.
        return descriptor != null ? descriptor : new LongRunningTaskDescriptor(UNKNOWN_NAME, null, null, UNKNOWN_NAME, System.currentTimeMillis(), null);
    }

    private void refreshSpaceByRealSpaceKey() {
        String realSpaceKey = getRealTaskDescriptor().getSpaceKey();
        // Without a space key on the descriptor, space stays none.
        if (realSpaceKey != null) {
            // Option.option maps a null from getSpace to none, so an unknown key leaves the space
            // empty rather than wrapping null.
            space = Option.option(spaceManager.getSpace(realSpaceKey));
        }
    }
}
