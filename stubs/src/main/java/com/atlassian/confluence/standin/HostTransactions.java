package com.atlassian.confluence.standin;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host: the transactions of the host database. A transaction belongs to a thread and runs on
 * one connection; a transaction begun while the thread is already in one joins it. ActiveObjects, the
 * TransactionTemplate and the Hibernate session share it, so all the work of one callback commits or rolls
 * back together.
 */
public class HostTransactions {

    private static final Logger log = Logger.getLogger(HostTransactions.class);

    /** How long a statement waits for a row another transaction has locked, in milliseconds. */
    private static final int LOCK_TIMEOUT_MILLIS = 20000;

    private final HostDatabase database;

    private final ThreadLocal<Connection> current = new ThreadLocal<>();

    public HostTransactions(HostDatabase database) {
        this.database = database;
    }

    /**
     * Runs the work in a transaction: joins the thread's transaction, or begins one, commits it when the work
     * returns and rolls it back when the work throws.
     */
    public <T> T inTransaction(Supplier<T> work) {
        if (current.get() != null) {
            return work.get();
        }
        Connection connection = open();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            closeQuietly(connection);
            throw new IllegalStateException("Cannot begin a transaction", e);
        }
        current.set(connection);
        boolean done = false;
        try {
            T result = work.get();
            connection.commit();
            done = true;
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot commit the transaction", e);
        } finally {
            current.remove();
            if (!done) {
                try {
                    connection.rollback();
                } catch (SQLException e) {
                    log.warn("Rollback failed", e);
                }
            }
            closeQuietly(connection);
        }
    }

    /** The connection of the thread's transaction, or null when the thread is in none. */
    public Connection currentConnection() {
        return current.get();
    }

    /**
     * Runs JDBC work on the thread's transaction connection, or, outside a transaction, on a connection of its
     * own in auto-commit mode that is closed afterwards.
     */
    public <T> T withConnection(JdbcWork<T> work) {
        Connection connection = current.get();
        try {
            if (connection != null) {
                return work.run(connection);
            }
            try (Connection own = open()) {
                return work.run(own);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage(), e);
        }
    }

    /** A new connection to the host database, set up as the stand-ins use it; the caller closes it. */
    public Connection open() {
        Connection connection = database.getConnection();
        try (Statement st = connection.createStatement()) {
            st.execute("SET LOCK_TIMEOUT " + LOCK_TIMEOUT_MILLIS);
        } catch (SQLException e) {
            closeQuietly(connection);
            throw new IllegalStateException("Cannot set up a connection", e);
        }
        return connection;
    }

    private static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            log.warn("Closing a connection failed", e);
        }
    }

    /** JDBC work on a connection. */
    @FunctionalInterface
    public interface JdbcWork<T> {
        T run(Connection connection) throws SQLException;
    }
}
