package com.atlassian.core.task;

/** Stand-in of the host: named queues of tasks (the host's mail goes to the "mail" queue). */
public interface MultiQueueTaskManager {

    void addTask(String queueName, Task task);
}
