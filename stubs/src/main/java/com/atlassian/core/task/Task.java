package com.atlassian.core.task;

/** Stand-in of the host: a unit of work kept in a task queue until the queue is flushed. */
public interface Task {

    void execute() throws Exception;
}
