package com.atlassian.confluence.util.longrunning;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.atlassian.confluence.internal.longrunning.LongRunningTaskManagerInternal;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.user.User;

/**
 * Stand-in of the host: runs each long-running task on a thread of its own, in the thread group
 * "long-running-task", as the user who started it. A started task waits in a queue until the request
 * that started it has ended ({@link #startQueued()}), or is started at once through
 * {@link #startIfQueued(LongRunningTaskId)}; at most four tasks run at once, the others start as running
 * ones end. Tasks are kept by id until untracked.
 * <p>
 * For the stand-in host: {@link #getTrackedTasks()} lists the tracked tasks and
 * {@link #waitForAllTasks(long)} waits until no task is queued or running.
 */
public class DefaultLongRunningTaskManager implements LongRunningTaskManagerInternal {

    private static final Logger log = Logger.getLogger(DefaultLongRunningTaskManager.class);

    /** The name of the thread group of the task threads. */
    public static final String THREAD_GROUP_NAME = "long-running-task";

    private enum State { QUEUED, RUNNING, FINISHED }

    /** One started task. */
    private static final class Entry {
        final LongRunningTaskId id;
        final LongRunningTask task;
        final User user;
        State state = State.QUEUED;
        Throwable failure;

        Entry(LongRunningTaskId id, LongRunningTask task, User user) {
            this.id = id;
            this.task = task;
            this.user = user;
        }
    }

    private final ThreadGroup threadGroup = new ThreadGroup(THREAD_GROUP_NAME);
    private final Map<LongRunningTaskId, Entry> tracked = new LinkedHashMap<LongRunningTaskId, Entry>();
    private final Deque<Entry> queue = new ArrayDeque<Entry>();
    private int running;
    private int threadCount;
    private int maxConcurrentTasks = 4;

    @Override
    public synchronized LongRunningTaskId startLongRunningTask(User user, LongRunningTask task) {
        Entry entry = new Entry(LongRunningTaskId.newInstance(), task, user);
        tracked.put(entry.id, entry);
        queue.addLast(entry);
        return entry.id;
    }

    @Override
    public synchronized LongRunningTask getLongRunningTask(User user, LongRunningTaskId taskId) {
        Entry entry = taskId != null ? tracked.get(taskId) : null;
        return entry != null ? entry.task : null;
    }

    @Override
    public synchronized void stopTrackingLongRunningTask(LongRunningTaskId taskId) {
        Entry entry = tracked.remove(taskId);
        if (entry != null && entry.state == State.QUEUED) {
            queue.remove(entry);
            entry.state = State.FINISHED;
            notifyAll();
        }
    }

    /** Starts the task now if it is still waiting in the queue; does nothing otherwise. */
    public synchronized void startIfQueued(LongRunningTaskId taskId) {
        Entry entry = tracked.get(taskId);
        if (entry != null && entry.state == State.QUEUED) {
            queue.remove(entry);
            start(entry);
        }
    }

    /**
     * Waits until no task is queued or running (tracked or not), at most timeoutMillis (0 = no limit).
     *
     * @return true when all tasks have ended, false on time-out
     */
    public synchronized boolean waitForAllTasks(long timeoutMillis) throws InterruptedException {
        long deadline = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : Long.MAX_VALUE;
        startQueued();
        while (running > 0 || !queue.isEmpty()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(Math.min(left, 1000));
        }
        return true;
    }

    /** The tracked tasks by id, in the order they were started. */
    public synchronized Map<LongRunningTaskId, LongRunningTask> getTrackedTasks() {
        Map<LongRunningTaskId, LongRunningTask> tasks = new LinkedHashMap<LongRunningTaskId, LongRunningTask>();
        for (Entry entry : tracked.values()) {
            tasks.put(entry.id, entry.task);
        }
        return tasks;
    }

    /** What the tracked task's run() threw, or null. */
    public synchronized Throwable getFailure(LongRunningTaskId taskId) {
        Entry entry = tracked.get(taskId);
        return entry != null ? entry.failure : null;
    }

    /** Starts the queued tasks, up to the limit; the host calls it once a request has ended. */
    public synchronized void startQueued() {
        while (running < maxConcurrentTasks && !queue.isEmpty()) {
            start(queue.pollFirst());
        }
    }

    private void start(final Entry entry) {
        entry.state = State.RUNNING;
        running++;
        Thread thread = new Thread(threadGroup, () -> runTask(entry), "long-running-task-" + (++threadCount));
        thread.setDaemon(true);
        thread.start();
    }

    private void runTask(Entry entry) {
        boolean impersonating = entry.user instanceof ConfluenceUser;
        if (impersonating) {
            AuthenticatedUserThreadLocal.set((ConfluenceUser) entry.user);
        }
        Throwable failure = null;
        try {
            entry.task.run();
        } catch (Throwable t) {
            failure = t;
            log.error("Long-running task <" + entry.id + "> failed", t);
        } finally {
            if (impersonating) {
                AuthenticatedUserThreadLocal.set(null);
            }
            synchronized (this) {
                entry.failure = failure;
                entry.state = State.FINISHED;
                running--;
                startQueued();
                notifyAll();
            }
        }
    }
}
