package com.atlassian.sal.api.transaction;

/**
 * Stand-in of the host: runs callbacks in a transaction of the host database.
 */
public interface TransactionTemplate {

    /**
     * Runs the callback in a transaction (joining the current thread's transaction if there is one), commits
     * when it returns, rolls back when it throws.
     *
     * @return the callback's result
     */
    <T> T execute(TransactionCallback<T> action);
}
