package com.atlassian.sal.api.transaction;

/**
 * Stand-in of the host: work to run in a transaction (a functional interface: the plug-in passes lambdas too).
 *
 * @param <T> the result type
 */
@FunctionalInterface
public interface TransactionCallback<T> {

    /** Does the work; its result is what the transaction returns. */
    T doInTransaction();
}
