package com.atlassian.core.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host: task queues in memory. Tasks stay in their queue, in order, until the queue is
 * flushed (each task executed, then dropped) or cleared.
 * <p>
 * For the stand-in host: {@link #getTasks(String)}, {@link #getQueueNames()}, {@link #flush(String)},
 * {@link #clear(String)}.
 */
public class DefaultMultiQueueTaskManager implements MultiQueueTaskManager {

    private static final Logger log = Logger.getLogger(DefaultMultiQueueTaskManager.class);

    private final Map<String, List<Task>> queues = new LinkedHashMap<String, List<Task>>();

    @Override
    public synchronized void addTask(String queueName, Task task) {
        if (task == null) {
            throw new NullPointerException("task");
        }
        queues.computeIfAbsent(queueName, q -> new ArrayList<Task>()).add(task);
        log.debug("Task queued in <" + queueName + ">: " + task);
    }

    /** The tasks waiting in the queue, oldest first (a copy). */
    public synchronized List<Task> getTasks(String queueName) {
        List<Task> queue = queues.get(queueName);
        return queue == null ? new ArrayList<Task>() : new ArrayList<Task>(queue);
    }

    /**
     * Executes the queue's tasks in order and drops them; a task that fails is logged and dropped too.
     *
     * @return the number of tasks that executed without failure
     */
    public int flush(String queueName) {
        List<Task> tasks;
        synchronized (this) {
            tasks = getTasks(queueName);
            List<Task> queue = queues.get(queueName);
            if (queue != null) {
                queue.clear();
            }
        }
        int done = 0;
        for (Task task : tasks) {
            try {
                task.execute();
                done++;
            } catch (Exception e) {
                log.error("Task of queue <" + queueName + "> failed: " + task, e);
            }
        }
        return done;
    }
}
