package com.atlassian.confluence.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/** Stand-in of the host: closes JDBC objects, ignoring null and logging failures. */
public final class SQLUtils {

    private static final Logger log = Logger.getLogger(SQLUtils.class);

    private SQLUtils() {
    }

    public static void closeResultSetQuietly(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                log.debug("Cannot close result set", e);
            }
        }
    }

    public static void closeStatementQuietly(Statement st) {
        if (st != null) {
            try {
                st.close();
            } catch (SQLException e) {
                log.debug("Cannot close statement", e);
            }
        }
    }
}
