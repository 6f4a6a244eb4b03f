package com.galbevel.confluence.plugin.archiving.service.task;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.api.model.longtasks.LongTaskId;
import com.atlassian.confluence.api.model.longtasks.LongTaskStatus;
import com.atlassian.confluence.api.model.messages.Message;
import com.atlassian.confluence.api.model.messages.SimpleMessage;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.internal.longrunning.LongRunningTaskManagerInternal;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.fugue.Option;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.galbevel.confluence.plugin.archiving.model.type.PageViewInitializationType;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;
import com.galbevel.confluence.plugin.archiving.service.ContentArchivingManager;
import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentEventDataProvider;
import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentEventIndexer;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentQualityStatsManager;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleActorHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleStatusHelper;
import com.galbevel.confluence.plugin.archiving.service.support.PluginHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SpaceHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SqlHelper;
import com.galbevel.confluence.plugin.archiving.service.task.base.AbstractArchivingLongRunningTask;
import com.galbevel.confluence.plugin.archiving.service.task.base.ArchivingLongRunningTask;
import com.galbevel.confluence.plugin.archiving.service.task.model.LongRunningTaskDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.util.ReflectionUtils;

/**
 * Manages content lifecycle long-running tasks.
 * <p/>
 * Automatically starts and tracks tasks.
 * <p/>
 * Assures that only one concurrent cluster-wide long-running task can be started.
 * <p/>
 * Facilitates access to task data and results.
 * <p/>
 * Does not do any persistence, delegates that responsibility to specialized managers.
 *
 */
public class ContentLifecycleLongRunningTaskManager
{


    private static Logger log = Logger.getLogger(ContentLifecycleLongRunningTaskManager.class);
    private static final String LONG_RUNNING_TASK_THREAD_GROUP = "long-running-task";
    public static final String LONG_RUNNING_THREAD_MARKER = " [CARCH]";
    private static final String CLUSTER_WIDE_LOCK_NAME = "carch.currentLongRunningTask.lock";
    private static final String CLUSTER_WIDE_CACHE_NAME = "Archiving Plugin: Cluster-wide Long Running Tasks";
    private static final String CLUSTER_WIDE_CURRENT_TASK_DESCRIPTOR_KEY = "carch.currentLongRunningTask.descriptor";


    private ClusterLockService clusterLockService;
    private LongRunningTaskManagerInternal longRunningTaskManager;
    private PageManager pageManager;
    private SpaceManager spaceManager;
    private TransactionTemplate transactionTemplate;
    private ContentArchivingConfigurationManager contentArchivingConfigurationManager;
    private ContentArchivingManager contentArchivingManager;
    private ContentEventDataProvider contentEventDataProvider;
    private ContentLifecycleActorHelper contentLifecycleActorHelper;
    private ContentLifecycleStatusHelper contentLifecycleStatusHelper;
    private ContentQualityStatsManager contentQualityStatsManager;
    private ContentEventIndexer contentEventIndexer;
    private ContentLifecycleLongRunningTaskResultManager contentLifecycleLongRunningTaskResultManager;
    private PluginHelper pluginHelper;
    private SpaceHelper spaceHelper;
    private SqlHelper sqlHelper;

    private ObjectMapper jsonMapper = new ObjectMapper();

    private final Cache<String, String> clusterWideCache;
    private final ClusterNodeInformation clusterNodeInformation;

    private Set<LongRunningTaskId> historicalTaskIds = new HashSet<LongRunningTaskId>();

    /**
     * A task counts as running only while it is below 100% and still successful, so a failed task
     * is treated as finished even if its percentage never reached 100.
     */
    private static Predicate<LongTaskStatus> runningTaskPredicate = new Predicate<LongTaskStatus>()
    {
        @Override
        public boolean apply(@Nullable LongTaskStatus longTaskStatus)
        {
            // We only verify that the currently tracked task is neither completed nor failed
            // We rely on other assertions/predicates to determine if this task is running locally or on this node only
            return longTaskStatus != null && longTaskStatus.getPercentageComplete() < 100 && longTaskStatus.isSuccessful();
        }
    };


    public ContentLifecycleLongRunningTaskManager(
            CacheManager cacheManager,
            ClusterLockService clusterLockService,
            ClusterManager clusterManager,
            LongRunningTaskManagerInternal longRunningTaskManager,
            PageManager pageManager,
            SpaceManager spaceManager,
            TransactionTemplate transactionTemplate,
            ContentArchivingConfigurationManager contentArchivingConfigurationManager,
            ContentArchivingManager contentArchivingManager,
            ContentEventDataProvider contentEventDataProvider,
            ContentLifecycleActorHelper contentLifecycleActorHelper,
            ContentLifecycleStatusHelper contentLifecycleStatusHelper,
            ContentQualityStatsManager contentQualityStatsManager,
            ContentEventIndexer contentEventIndexer,
            ContentLifecycleLongRunningTaskResultManager contentLifecycleLongRunningTaskResultManager,
            PluginHelper pluginHelper,
            SpaceHelper spaceHelper,
            SqlHelper sqlHelper
    )
    {
        this.clusterLockService = clusterLockService;
        this.longRunningTaskManager = longRunningTaskManager;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.transactionTemplate = transactionTemplate;
        this.contentArchivingConfigurationManager = contentArchivingConfigurationManager;
        this.contentArchivingManager = contentArchivingManager;
        this.contentEventDataProvider = contentEventDataProvider;
        this.contentLifecycleActorHelper = contentLifecycleActorHelper;
        this.contentLifecycleStatusHelper = contentLifecycleStatusHelper;
        this.contentQualityStatsManager = contentQualityStatsManager;
        this.contentEventIndexer = contentEventIndexer;
        this.contentLifecycleLongRunningTaskResultManager = contentLifecycleLongRunningTaskResultManager;
        this.pluginHelper = pluginHelper;
        this.spaceHelper = spaceHelper;
        this.sqlHelper = sqlHelper;

        // configure ObjectMapper for field-based de/serialization
        jsonMapper.setVisibilityChecker(jsonMapper.getVisibilityChecker().withFieldVisibility(JsonAutoDetect.Visibility.ANY));

        // Entries expire 24 hours after their last read or write. A descriptor left untouched for
        // that long disappears and is then treated as absent.
        clusterWideCache = cacheManager.getCache(
                CLUSTER_WIDE_CACHE_NAME,
                null,
                new CacheSettingsBuilder()
                        .expireAfterAccess(24, TimeUnit.HOURS)
                        .build()
        );
        // getNodeName falls back to "<single node>" when this is null.
        clusterNodeInformation = clusterManager.getThisNodeInformation();
    }

    /**
     * @param taskId the task id
     * @return the not {@code null} task or {@code null} if no task exist for the provided id
     */
    public LongRunningTask getTask(LongRunningTaskId taskId)
    {
        return longRunningTaskManager.getLongRunningTask(findActorUser(), taskId);
    }

    /**
     * @param taskId the task id
     * @return the not {@code null} task or {@code null} if no task exist for the provided id
     */
    public LongRunningTask getTask(String taskId)
    {
        // The string must parse as a LongRunningTaskId.
        return getTask(LongRunningTaskId.valueOf(taskId));
    }

    /**
     * @return an option that may contain any currently running task on this node or a cluster-wide task running elsewhere or somewhere
     */
    public Option<ArchivingLongRunningTask> getCurrentlyRunningTask()
    {
        // let's first check task running locally on the current node
        final Collection<LongTaskStatus> currentlyRunningTasks = Collections2.filter(getTrackedTasks(), runningTaskPredicate);
        log.debug(String.format("%d running local tasks found", currentlyRunningTasks.size()));
        if (!currentlyRunningTasks.isEmpty())
        {
            // a local task is running
            final LongTaskStatus taskStatus = ModelUtils.firstElement(currentlyRunningTasks);
            final LongRunningTaskId taskId = LongRunningTaskId.from(taskStatus.getId());
            final LongRunningTask task = getTask(taskId);
            ArchivingLongRunningTask archivingTask;
            try
            {
                archivingTask = (ArchivingLongRunningTask) task;
            }
            catch (ClassCastException ex)
            {
                // task started by a previous app version isn't detected as an archiving task
                // track a replica, which is a new instance of ArchivingLongRunningTask
                log.debug(String.format("Converting running task \"%s\" (started by a previous app version) to a ghost task", task.getName()));
                String ghostTaskName = String.format("%s (ghost)", task.getName());
                // The old task's class cannot be cast, but it is expected to expose getSpace
                // returning Option<Space>. The result is reflected and cast unchecked, so its
                // shape must not change.
                Option<Space> ghostTaskSpace = (Option<Space>) ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(task.getClass(), "getSpace"), task);
                // The ghost replica carries only the id, name and space, so callers can report the
                // task but cannot run or start it.
                archivingTask = createGhostTask(taskId, ghostTaskName, ghostTaskSpace);
            }
            log.debug(String.format("Task \"%s\" is running %s with ID <%s>", archivingTask.getName(), archivingTask.getSpace().isDefined() ? "on " + archivingTask.getSpace().get().getKey() : "globally", taskId));
            return Option.some(archivingTask);
        }
        else if (!isClusterWideLockAvailable())
        {
            // no local task was found running but the cluster-wide lock hasn't been released
            // let's check whether a descriptor is available in our cluster-wide cache
            LongRunningTaskDescriptor realTaskDescriptor = getCurrentlyRunningTaskDescriptor();
            // A missing or unreadable descriptor leaves the owning node unknown, and no proxy is
            // created.
            String realNodeName = realTaskDescriptor != null ? realTaskDescriptor.getNodeName() : null;
            if (realNodeName != null)
            {
                // we got a real name
                // let's be sure we're not looking at a currently terminating real (and remote) task
                String currentNodeName = getNodeName();
                // The lock is held but no local task is running, and the descriptor names this
                // node. That points to a local task that is finishing, so no proxy is returned and
                // the method falls through to none.
                if (!currentNodeName.equals(realNodeName))
                {
                    // a task is effectively running remotely
                    // let's start a proxy task to override all monitoring-related calls and return it
                    // we can do that because the cluster-wide lock is still acquired by someone
                    ProxyLongRunningTask task = createProxyTask();
                    // Goes through startTask so the proxy gets its id and is tracked like a real
                    // task. The instanceof check there lets it start even though the lock is
                    // taken.
                    LongRunningTaskId taskId = startTask(task); // note: the proxy task is not self-registered upon creation, we need to do this now
                    log.debug(String.format("Proxy task started with ID <%s>", taskId));
                    return Option.some(task);
                }
                else
                {
                    log.debug("Proxy task not started as cluster-wide lock is acquired by the current node (real task is possibly shutting down)");
                }
            }
            else
            {
                log.debug("Proxy task not started as cluster-wide lock is acquired by an unknown real node");
            }
        }
        // non-local tasks are not running either
        // let's return none as safe default
        log.debug("0 running cluster-wide tasks found");
        return Option.none();
    }

    /**
     * Start a long-running task and track it, assuming the cluster-wide lock can be acquired.
     *
     * @param task the task to be started
     * @return the started task id or {@code null} if it was not possible to acquire the cluster-wide lock
     */
    public LongRunningTaskId startTask(AbstractArchivingLongRunningTask task)
    {
        // Proxy tasks skip the lock probe because they are created exactly when another node holds
        // the lock; any other task starts only if the probe succeeds.
        boolean startable = isClusterWideLockAvailable() || task instanceof ProxyLongRunningTask;
        if (startable)
        {
            LongRunningTaskId taskId = longRunningTaskManager.startLongRunningTask(findActorUser(), task);
            // The id exists only after the platform manager has started the task, so the task
            // carries no id before this point.
            task.setTaskId(taskId.toString());
            // historicalTaskIds is a plain HashSet shared between request and task threads; every
            // read and write synchronizes on the set itself.
            synchronized (historicalTaskIds)
            {
                // Ids are only ever added here and never removed in this class, so the set also
                // keeps ids the platform manager has stopped tracking.
                historicalTaskIds.add(taskId);
            }
            return taskId;
        }
        return null;
    }

    /**
     * Stop all tasks, cancelling all running task threads.
     */
    public void stopAllTasks()
    {
        // first grab all threads and stop them
        final Collection<Thread> threads = getCurrentlyRunningTaskThreads();
        log.debug(String.format("Stopping %d task threads", threads.size()));
        stopTaskThreads(threads);

        // start untracking all tasks
        final Set<LongTaskStatus> tasks = getTrackedTasks();
        log.trace(String.format("Untrack %s tasks", tasks.size()));
        untrackTasks(tasks);

        log.debug("All tasks successfully stopped");
    }

    /**
     * Untrack all finished tasks.
     */
    public void untrackFinishedTasks()
    {
        // grab all finished tasks and untrack them
        final Collection<LongTaskStatus> finishedTasks = Collections2.filter(getTrackedTasks(), Predicates.<LongTaskStatus>not(runningTaskPredicate));
        log.debug(String.format("Untracking %d finished tasks", finishedTasks.size()));
        untrackTasks(finishedTasks);
        log.debug(String.format("%d finished tasks untracked", finishedTasks.size()));
    }

    private Set<LongTaskStatus> getTrackedTasks()
    {
        Set<LongTaskStatus> taskStatuses;
        synchronized (historicalTaskIds)
        {
            taskStatuses = new HashSet<LongTaskStatus>(historicalTaskIds.size());
            for (LongRunningTaskId taskId : historicalTaskIds)
            {
                // getTask returns null for ids the platform manager no longer holds. Those ids are
                // skipped here but stay in historicalTaskIds.
                final LongRunningTask task = getTask(taskId);
                if (task != null)
                {
                    // we go through a small number of element, no need to *really* lazy-build the collection
                    LongTaskStatus taskStatus = buildStatus(taskId.asLongTaskId(), task);
                    taskStatuses.add(taskStatus);
                }
            }
            log.trace(String.format("%s tracked tasks found (%d historical tasks ever started)", taskStatuses.size(), historicalTaskIds.size()));
        }
        return taskStatuses;
    }

    private static LongTaskStatus buildStatus(LongTaskId id, LongRunningTask task)
    {
        final Message name;
        final String nameKey = task.getNameKey();
        // A name key takes precedence. Without one, the plain task name is wrapped as an already
        // translated message.
        if (Strings.isNullOrEmpty(nameKey))
        {
            name = SimpleMessage.withTranslation(task.getName());
        }
        else
        {
            name = SimpleMessage.withKeyAndArgs(nameKey);
        }
        final Message message = SimpleMessage.withTranslation(task.getCurrentStatus());
        final LongTaskStatus taskStatus = LongTaskStatus
                .builder(id)
                .name(name)
                .elapsedTime(task.getElapsedTime())
                .percentageComplete(task.getPercentageComplete())
                .addMessage(message)
                .successful(task.isSuccessful())
                .build();
        return taskStatus;
    }

    private Collection<Thread> getCurrentlyRunningTaskThreads()
    {
        // getAllStackTraces returns a fresh map, so this key set is a snapshot of the threads
        // alive at this moment.
        final Set<Thread> threads = Thread.getAllStackTraces().keySet();
        // Collections2.filter returns a lazy view, so size() and iteration re-apply the predicate
        // over the snapshot.
        return Collections2.filter(threads, new Predicate<Thread>()
        {
            @Override
            public boolean apply(@Nullable Thread thread)
            {
                // Only threads in the long-running-task group whose names contain
                // LONG_RUNNING_THREAD_MARKER are selected, so other long-running tasks in that
                // group are left alone.
                return thread != null
                        && thread.getThreadGroup() != null
                        && LONG_RUNNING_TASK_THREAD_GROUP.equals(thread.getThreadGroup().getName())
                        && thread.getName().contains(LONG_RUNNING_THREAD_MARKER);
            }
        });
    }

    private void untrackTasks(Collection<LongTaskStatus> tasks)
    {
        for (LongTaskStatus task : tasks)
        {
            if (task != null)
            {
                log.debug(String.format("Untracking task <%s>", LongRunningTaskId.from(task.getId())));
                longRunningTaskManager.stopTrackingLongRunningTask(LongRunningTaskId.from(task.getId()));
            }
        }
    }

    private void stopTaskThreads(Collection<Thread> threads)
    {
        for (Thread thread : threads)
        {
            log.debug(String.format("Stopping task thread \"%s\"", thread.getName()));
            //noinspection deprecation
            thread.stop();
        }
    }

    /**
     * Every task lookup and start goes through this method, so with no actor candidates getTask
     * and startTask throw IllegalStateException. Otherwise the first element the set yields is
     * used.
     */
    private ConfluenceUser findActorUser()
    {
        final Set<ConfluenceUser> actors = contentLifecycleActorHelper.findArchivingActorCandidates();
        if (actors.isEmpty())
        {
            throw new IllegalStateException("No archiving actor candidates found");
        }
        return ModelUtils.firstElement(actors);
    }

    private String getNodeName()
    {
        // Tasks are built with this value and the cluster descriptor is compared against it, so
        // the format must stay stable. Example: identifier "a1b2" with name "node1" gives "a1b2
        // (node1)", and with no readable name it gives "a1b2 ()". Without node information the
        // value is "<single node>".
        return clusterNodeInformation != null ? String.format("%s (%s)", clusterNodeInformation.getAnonymizedNodeIdentifier(), clusterNodeInformation.getHumanReadableNodeName().getOrElse("")) : "<single node>";
    }

    /**
     * Try to acquire the cluster-wide lock, release it immediately and returns whether it was acquired during the process.
     *
     * @return {@code true} if the cluster-wide lock was successfully acquired (hence not taken by another node)
     */
    public boolean isClusterWideLockAvailable()
    {
        final ClusterLock lock = getClusterWideLock();
        // This only probes: the lock is released at once. Another node may take it right after, so
        // the answer is a snapshot and does not reserve the lock.
        boolean isLockAvailable = lock.tryLock();
        if (isLockAvailable)
        {
            lock.unlock();
        }
        return isLockAvailable;
    }

    /**
     * @return the cluster-wide lock instance
     */
    public ClusterLock getClusterWideLock()
    {
        return clusterLockService.getLockForName(CLUSTER_WIDE_LOCK_NAME);
    }

    /**
     * Retrieves the descriptor of the currently running task, if any such task is currently running on any node of the cluster.
     *
     * @return the descriptor of the currently running task or {@code null} if none is currently running
     */
    public LongRunningTaskDescriptor getCurrentlyRunningTaskDescriptor()
    {
        log.trace("Getting cluster-wide task descriptor");
        LongRunningTaskDescriptor descriptor = null;
        try
        {
            // The descriptor is stored as a JSON string. A parse failure is logged and yields
            // null, the same as no descriptor.
            String descriptorJson = clusterWideCache.get(CLUSTER_WIDE_CURRENT_TASK_DESCRIPTOR_KEY);
            if (descriptorJson != null)
            {
                descriptor = jsonMapper.readValue(descriptorJson, LongRunningTaskDescriptor.class);
            }
        }
        catch (IOException e)
        {
            log.error("Failed to get cluster-wide task descriptor from the cache", e);
        }
        return descriptor;
    }

    /**
     * Updates the cluster-wide cache with the descriptor of the currently running task if any.
     *
     * @param descriptor the task descriptor
     */
    public void putCurrentlyRunningTaskDescriptor(LongRunningTaskDescriptor descriptor)
    {
        log.trace(String.format("Updating cluster-wide task descriptor with: %s", descriptor));
        try
        {
            String descriptorJson = jsonMapper.writeValueAsString(descriptor);
            clusterWideCache.put(CLUSTER_WIDE_CURRENT_TASK_DESCRIPTOR_KEY, descriptorJson);
        }
        catch (IOException e)
        {
            log.error("Failed to put cluster-wide task descriptor to the cache", e);
        }
    }

    /**
     * @return a new instance of content event indexer that can be used as subsequent long-running task on the whole instance
     */
    public ContentEventIndexerLongRunningTask createGlobalContentEventIndexerLongRunningTask(PageViewInitializationType pageViewInitializationType, Date pageViewInitialDate)
    {
        return new ContentEventIndexerLongRunningTask(
                pageManager,
                spaceManager,
                transactionTemplate,
                this,
                contentArchivingManager,
                contentLifecycleActorHelper,
                contentLifecycleStatusHelper,
                contentLifecycleLongRunningTaskResultManager,
                pluginHelper,
                spaceHelper,
                sqlHelper,
                Option.<Space>none(),
                getNodeName(),
                contentEventIndexer,
                pageViewInitializationType,
                pageViewInitialDate
        );
    }

    /**
     * @param space the space to filter on (may not be {@code null})
     * @return a new instance of content event indexer that can be used as subsequent long-running task on the specified space
     */
    public ContentEventIndexerLongRunningTask createSpaceScopedContentEventIndexerLongRunningTask(Space space, PageViewInitializationType pageViewInitializationType, Date pageViewInitialDate)
    {
        return new ContentEventIndexerLongRunningTask(
                pageManager,
                spaceManager,
                transactionTemplate,
                this,
                contentArchivingManager,
                contentLifecycleActorHelper,
                contentLifecycleStatusHelper,
                contentLifecycleLongRunningTaskResultManager,
                pluginHelper,
                spaceHelper,
                sqlHelper,
                Option.some(space),
                getNodeName(),
                contentEventIndexer,
                pageViewInitializationType,
                pageViewInitialDate
        );
    }

    /**
     * @return a new instance of content quality analyzer that can be used as long-running task on the whole instance
     */
    public ContentQualityAnalyzerLongRunningTask createGlobalContentQualityAnalyzerLongRunningTask()
    {
        return new ContentQualityAnalyzerLongRunningTask(
                pageManager,
                spaceManager,
                transactionTemplate,
                this,
                contentArchivingManager,
                contentLifecycleActorHelper,
                contentLifecycleStatusHelper,
                contentLifecycleLongRunningTaskResultManager,
                pluginHelper,
                spaceHelper,
                sqlHelper,
                Option.<Space>none(),
                getNodeName(),
                contentEventDataProvider,
                contentQualityStatsManager
        );
    }

    /**
     * @param space the space to filter on (may not be {@code null})
     * @return a new instance of content quality analyzer that can be used as long-running task on the given space
     */
    public ContentQualityAnalyzerLongRunningTask createSpaceScopedContentQualityAnalyzerLongRunningTask(Space space)
    {
        return new ContentQualityAnalyzerLongRunningTask(
                pageManager,
                spaceManager,
                transactionTemplate,
                this,
                contentArchivingManager,
                contentLifecycleActorHelper,
                contentLifecycleStatusHelper,
                contentLifecycleLongRunningTaskResultManager,
                pluginHelper,
                spaceHelper,
                sqlHelper,
                Option.some(space),
                getNodeName(),
                contentEventDataProvider,
                contentQualityStatsManager
        );
    }

    /**
     * @return a new instance of content archiving task that can be used as long-running task on the whole instance
     */
    public ContentArchivingLongRunningTask createGlobalContentArchivingLongRunningTask()
    {
        return new ContentArchivingLongRunningTask(
                pageManager,
                spaceManager,
                transactionTemplate,
                this,
                contentArchivingManager,
                contentLifecycleActorHelper,
                contentLifecycleStatusHelper,
                contentLifecycleLongRunningTaskResultManager,
                pluginHelper,
                spaceHelper,
                sqlHelper,
                Option.<Space>none(),
                getNodeName(),
                contentArchivingConfigurationManager
        );
    }

    /**
     * @param space the space to filter on (may not be {@code null})
     * @return a new instance of content archiving task that can be used as long-running task on the given space
     */
    public ContentArchivingLongRunningTask createSpaceScopedContentArchivingLongRunningTask(Space space)
    {
        return new ContentArchivingLongRunningTask(
                pageManager,
                spaceManager,
                transactionTemplate,
                this,
                contentArchivingManager,
                contentLifecycleActorHelper,
                contentLifecycleStatusHelper,
                contentLifecycleLongRunningTaskResultManager,
                pluginHelper,
                spaceHelper,
                sqlHelper,
                Option.some(space),
                getNodeName(),
                contentArchivingConfigurationManager
        );
    }

    /**
     * The ghost is not an AbstractArchivingLongRunningTask, so it cannot be passed to startTask
     * and is never tracked.
     */
    private static ArchivingLongRunningTask createGhostTask(final LongRunningTaskId taskId, final String name, final Option<Space> space)
    {
        return new ArchivingLongRunningTask()
        {
            @Override
            public String getTaskId()
            {
                return taskId.toString();
            }

            @Override
            public String getName()
            {
                return name;
            }

            @Override
            public Option<Space> getSpace()
            {
                return space;
            }

            @Override
            public boolean isSpaceScoped()
            {
                return space.isDefined();
            }
        };
    }

    private ProxyLongRunningTask createProxyTask()
    {
        return new ProxyLongRunningTask(
                pageManager,
                spaceManager,
                transactionTemplate,
                this,
                contentArchivingManager,
                contentLifecycleActorHelper,
                contentLifecycleStatusHelper,
                contentLifecycleLongRunningTaskResultManager,
                pluginHelper,
                spaceHelper,
                sqlHelper,
                getNodeName()
        );
    }
}
