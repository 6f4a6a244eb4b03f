package com.atlassian.sal.api.transaction;

import com.atlassian.confluence.standin.HostTransactions;

/**
 * Stand-in of the host: runs callbacks in a transaction of the host database (joining the thread's current
 * transaction, if any), shared with ActiveObjects.
 */
public class DefaultTransactionTemplate implements TransactionTemplate {

    private final HostTransactions transactions;

    public DefaultTransactionTemplate(HostTransactions transactions) {
        this.transactions = transactions;
    }

    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return transactions.inTransaction(action::doInTransaction);
    }
}
