/*
 * Runs the plugin's long-running tasks one at a time across the cluster by taking a shared lock,
 * checking the licence, and reporting progress, while subclasses supply the work and the status
 * texts through the abstract hooks. runInternal takes the lock without waiting, builds a fresh
 * progress meter and a task descriptor, and tags the thread name. It then calls execute between a
 * start status and either a completed or an error status. Every update made through the inner
 * ClusterWideProgressTracker hands the descriptor back to the task manager. The progress, tracker
 * and descriptor fields are shared state that runInternal sets and replaceProgressWith can swap.
 */
package com.galbevel.confluence.plugin.archiving.service.task.base;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.fugue.Option;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.galbevel.confluence.plugin.archiving.service.ContentArchivingManager;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleActorHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleStatusHelper;
import com.galbevel.confluence.plugin.archiving.service.support.PluginHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SpaceHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SqlHelper;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskManager;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskResultManager;
import com.galbevel.confluence.plugin.archiving.service.task.model.LongRunningTaskDescriptor;
import com.galbevel.confluence.plugin.archiving.service.task.progress.ProgressTracker;
import com.galbevel.confluence.plugin.archiving.service.task.progress.SmartProgressMeter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * All real (non-dummy) long-running tasks should extend this class.
 *
 */
public abstract class AbstractArchivingLongRunningTask extends ConfluenceAbstractLongRunningTask implements ArchivingLongRunningTask {

    private static final Logger log = Logger.getLogger(AbstractArchivingLongRunningTask.class);

    protected PageManager pageManager;
    protected SpaceManager spaceManager;
    
    protected TransactionTemplate transactionTemplate;

    protected ContentLifecycleLongRunningTaskManager contentLifecycleLongRunningTaskManager;
    protected ContentArchivingManager contentArchivingManager;
    protected ContentLifecycleActorHelper contentLifecycleActorHelper;
    protected ContentLifecycleStatusHelper contentLifecycleStatusHelper;
    protected ContentLifecycleLongRunningTaskResultManager contentLifecycleLongRunningTaskResultManager;
    protected PluginHelper pluginHelper;
    protected SpaceHelper spaceHelper;
    protected SqlHelper sqlHelper;

    /**
     * Defined when the task works on one space; isSpaceScoped and the descriptor's space key (null
     * otherwise) depend on it.
     */
    protected Option<Space> space;

    /**
     * Stays null until setTaskId is called; getTaskId returns only this field, so the descriptor,
     * toString and any result keyed by task id all see null if it is never set.
     */
    private String taskId;

    private String nodeName;

    /**
     * Null until runInternal gets past the lock; getClusterWideProgressTracker returns null before
     * that.
     */
    private ClusterWideProgressTracker clusterWideProgressTracker;

    /**
     * Null until runInternal builds it, and refreshClusterWideTaskDescriptor does nothing while it
     * is null, so progress updates made earlier are never published.
     */
    private LongRunningTaskDescriptor descriptor;

    public AbstractArchivingLongRunningTask(
            PageManager pageManager,
            SpaceManager spaceManager,
            TransactionTemplate transactionTemplate,
            ContentLifecycleLongRunningTaskManager contentLifecycleLongRunningTaskManager,
            ContentArchivingManager contentArchivingManager,
            ContentLifecycleActorHelper contentLifecycleActorHelper,
            ContentLifecycleStatusHelper contentLifecycleStatusHelper,
            ContentLifecycleLongRunningTaskResultManager contentLifecycleLongRunningTaskResultManager,
            PluginHelper pluginHelper,
            SpaceHelper spaceHelper,
            SqlHelper sqlHelper,
            Option<Space> space,
            String nodeName) {

        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        
        this.transactionTemplate = transactionTemplate;
        
        this.contentLifecycleLongRunningTaskManager = contentLifecycleLongRunningTaskManager;
        this.contentArchivingManager = contentArchivingManager;
        this.contentLifecycleActorHelper = contentLifecycleActorHelper;
        this.contentLifecycleStatusHelper = contentLifecycleStatusHelper;
        this.contentLifecycleLongRunningTaskResultManager = contentLifecycleLongRunningTaskResultManager;
        this.pluginHelper = pluginHelper;
        this.spaceHelper = spaceHelper;
        this.sqlHelper = sqlHelper;

        this.space = space;

        this.nodeName = nodeName;

        // Gives progress a value before runInternal runs; runInternal replaces it with
        // createProgressMeter once the lock is held.
        this.progress = new SmartProgressMeter();
    }

    public boolean isReal() {
        return true;
    }

    /**
     * Don't override.
     */
    @Override
    final public String getNameKey() {
        // The key is the class's fully qualified name, so every instance of one task class shares
        // the same key.
        return this.getClass().getCanonicalName();
    }

    @Override
    final public String getTaskId() {
        return taskId;
    }

    /**
     * Use this method to set task ID to use instead of original one from {@link ConfluenceAbstractLongRunningTask} which is auto-generated
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Override
    protected void runInternal() {
        log.debug(String.format("%s task started (version %s)", getName(), pluginHelper.getPluginVersion()));

        ClusterLock lock = contentLifecycleLongRunningTaskManager.getClusterWideLock();
        // Saved before the name is decorated so that finally can restore it on every exit path:
        // lock refused, licence refused, success, exception or forced stop.
        String threadName = Thread.currentThread().getName();

        try {
            // tryLock does not wait: if another task holds the cluster-wide lock, this one logs a
            // warning and returns without running. The finally block still calls unlock, and the
            // IllegalMonitorStateException branch below handles that case.
            boolean acquired = lock.tryLock();

            if (acquired) {
                log.debug("Cluster-wide lock acquired");
            } else {
                log.warn(String.format("%s task exited as failed to acquire cluster-wide lock", getName()));
                return;
            }

            // The tracker and the descriptor built next wrap this same meter, so an update made
            // through the tracker appears in the descriptor it republishes.
            progress = createProgressMeter();
            clusterWideProgressTracker = new ClusterWideProgressTracker((SmartProgressMeter) progress);

            // Start time is taken here, after the lock is acquired, so time spent waiting for the
            // lock is not counted.
            descriptor = new LongRunningTaskDescriptor(
                    getName(),
                    space.isDefined() ? space.get().getKey() : null,
                    getTaskId(),
                    nodeName,
                    System.currentTimeMillis(),
                    (SmartProgressMeter) progress);

            // For example, "pool-1-thread-3" becomes "pool-1-thread-3 [CARCH]". The name is restored
            // in finally, so a pooled thread carries the suffix only while it runs this task.
            decorateThreadName();

            // The license check happens after the lock is acquired; the task stops here without executing:

            if (!contentLifecycleStatusHelper.isDisposable()) {
                // The tracker reports the expiry and a failed result, then the method returns
                // without calling execute; finally still restores the thread name and releases the
                // lock.
                clusterWideProgressTracker.setStatus("Your trial period or commercial license has expired, and the app stopped working.");
                clusterWideProgressTracker.setCompletedSuccessfully(false);
                return;
            }

            try {
                clusterWideProgressTracker.setStatus(getStartStatusHtml());

                // The subclass's work; any Exception it throws goes to the catch below, so the
                // completed status is only set when execute returns normally.
                execute();

                clusterWideProgressTracker.setStatus(getCompletedStatusHtml());
                // Order matters for observers: the completed status is published first, then the
                // meter is marked completed, then success is set, and each call republishes the
                // descriptor.
                clusterWideProgressTracker.markCompleted();
                clusterWideProgressTracker.setCompletedSuccessfully(true);

            } catch (Exception e) {
                // On failure the error is logged, shown as the status and flagged unsuccessful,
                // then rethrown wrapped, so the caller still sees that the task failed.
                log.error(getErrorLogText(), e);
                clusterWideProgressTracker.setStatus(getErrorStatusHtml(e));
                clusterWideProgressTracker.setCompletedSuccessfully(false);

                throw new RuntimeException("Failed to run task", e);
            }

            // Elapsed time is in milliseconds and divided by 1000 with integer division, so 12,345
            // ms is logged as 12s.
            log.debug(String.format("%s task completed in %s (%ds)", getName(), StringUtils.uncapitalize(getPrettyElapsedTime()), getElapsedTime()/1000));
        } catch (ThreadDeath e) {
            log.warn(String.format("%s task has been forcibly stopped (via its thread <%s>)", getName(), Thread.currentThread().getName()));
            clusterWideProgressTracker.setStatus("Task has been forcibly stopped");
            clusterWideProgressTracker.setCompletedSuccessfully(false);
            return;
        } finally {
            // The name is restored before the lock is released, so the marker is removed even if
            // unlocking throws.
            Thread.currentThread().setName(threadName);
            try {
                lock.unlock();

                log.debug("Cluster-wide lock released");
            } catch (IllegalMonitorStateException e) {
                log.debug("Failed to release cluster-wide lock because another thread owns that");
            } catch (Throwable t) {
                log.warn("Failed to release cluster-wide lock", t);
            }
        }
    }

    @Override
    public Option<Space> getSpace() {
        return space;
    }

    @Override
    final public boolean isSpaceScoped() {
        return space.isDefined();
    }

    /**
     * After replaceProgressWith this returns the new tracker, so callers should not keep an
     * earlier reference.
     */
    public ClusterWideProgressTracker getClusterWideProgressTracker() {
        return clusterWideProgressTracker;
    }

    private void decorateThreadName() {
        String oldThreadName = Thread.currentThread().getName();

        // Appends the marker without checking for one already present; runInternal relies on
        // finally to put the saved name back.
        Thread.currentThread().setName(oldThreadName + ContentLifecycleLongRunningTaskManager.LONG_RUNNING_THREAD_MARKER);
    }

    private void refreshClusterWideTaskDescriptor() {
        if (descriptor != null) {
            contentLifecycleLongRunningTaskManager.putCurrentlyRunningTaskDescriptor(descriptor);
        }
    }

    /**
     * Replaces the progress meter with the given one and wraps it in a new cluster-wide tracker;
     * a descriptor already built publishes the new meter from then on.
     */
    protected void replaceProgressWith(SmartProgressMeter otherProgress) {
        this.progress = otherProgress;
        this.clusterWideProgressTracker = new ClusterWideProgressTracker(otherProgress);
        if (descriptor != null) {
            // Copies the name, space key, task id, node and original start time, and changes only
            // the meter. It is not republished until the next tracker update.
            descriptor = new LongRunningTaskDescriptor(descriptor.getName(), descriptor.getSpaceKey(), descriptor.getTaskId(),
                    descriptor.getNodeName(), descriptor.getStartTime(), otherProgress);
        }
    }

    @Override
    public String toString() {
        // With task id "42" and name "Archive" this gives: Task #42 "Archive".
        return String.format("Task #%s \"%s\"", taskId, getName());
    }

    /**
     * Hook order in runInternal: createProgressMeter after the lock is taken, getStartStatusHtml
     * before execute, getCompletedStatusHtml after it, and getErrorLogText and getErrorStatusHtml
     * only when execute throws.
     */
    protected abstract void execute();
    protected abstract SmartProgressMeter createProgressMeter();
    protected abstract String getStartStatusHtml();
    protected abstract String getCompletedStatusHtml();
    protected abstract String getErrorStatusHtml(Exception e);
    protected abstract String getErrorLogText();

    /**
     * Decorates a {@link SmartProgressMeter} and republishes the task descriptor cluster-wide on every update.
     */
    public class ClusterWideProgressTracker implements ProgressTracker {

        /**
         * Fixed for the tracker's lifetime; replaceProgressWith swaps meters by creating a new
         * tracker instead.
         */
        private SmartProgressMeter delegate;

        public ClusterWideProgressTracker(SmartProgressMeter delegate) {
            this.delegate = delegate;
        }

        @Override
        public void setInProgressMessage(String message) {
            delegate.setInProgressMessage(message);
            // Each setter forwards to the meter and then republishes the descriptor, so a per-item
            // call such as incrementCurrentCount makes one manager call for each item.
            refreshClusterWideTaskDescriptor();
        }

        @Override
        public void setPercentage(int count, int total) {
            delegate.setPercentage(count, total);
            refreshClusterWideTaskDescriptor();
        }

        @Override
        public void setPercentage(int percentageComplete) {
            delegate.setPercentage(percentageComplete);
            refreshClusterWideTaskDescriptor();
        }

        @Override
        public void incrementCurrentCount() {
            delegate.incrementCurrentCount();
            refreshClusterWideTaskDescriptor();
        }

        @Override
        public void markCompleted() {
            delegate.markCompleted();
            refreshClusterWideTaskDescriptor();
        }

        @Override
        public void setStatus(String status) {
            delegate.setStatus(status);
            refreshClusterWideTaskDescriptor();
        }

        @Override
        public void setCurrentCount(int currentCount) {
            delegate.setCurrentCount(currentCount);
            refreshClusterWideTaskDescriptor();
        }

        @Override
        public void setTotalObjects(int total) {
            delegate.setTotalObjects(total);
            refreshClusterWideTaskDescriptor();
        }

        @Override
        public void setCompletedSuccessfully(boolean completedSuccessfully) {
            delegate.setCompletedSuccessfully(completedSuccessfully);
            refreshClusterWideTaskDescriptor();
        }

        /**
         * Only reads the meter, so it does not republish the descriptor.
         */
        public boolean isCompleted() {
            return delegate.isCompleted();
        }
    }
}
