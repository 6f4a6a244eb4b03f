package com.atlassian.confluence.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in of the host: the host's one SQL database, an embedded in-memory H2 database.
 * The ActiveObjects stand-in keeps the plug-in's tables in it and the content stand-in keeps
 * the host's CONTENT table in it. Each instance (one per host boot) is a fresh database.
 */
public class HostDatabase {

    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final String url = "jdbc:h2:mem:host" + COUNTER.incrementAndGet() + ";DB_CLOSE_DELAY=-1";

    /** A new connection to this database; the caller closes it. */
    public Connection getConnection() {
        try {
            return DriverManager.getConnection(url, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open the host database " + url, e);
        }
    }
}
