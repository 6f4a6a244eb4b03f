/*
 * Runs a SQL query whose first column is a count, using the JDBC connection of the plugin's
 * Hibernate session inside a SAL transaction.
 */
package com.galbevel.confluence.plugin.archiving.service.support;

import com.atlassian.confluence.util.SQLUtils;
import com.atlassian.hibernate.PluginHibernateSessionFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.sf.hibernate.HibernateException;

import org.apache.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

public class SqlHelper {

	private static Logger log = Logger.getLogger(SqlHelper.class);

	private PluginHibernateSessionFactory sessionFactory;

	private TransactionTemplate transactionTemplate;

	public SqlHelper(PluginHibernateSessionFactory sessionFactory, TransactionTemplate transactionTemplate) {
		this.sessionFactory = sessionFactory;
		this.transactionTemplate = transactionTemplate;
	}

	/**
	 * Runs a count query in a transaction and returns its first column, or -1 on failure.
	 */
	@Transactional
	public int executeCountQuery(final String query) {
		// A HibernateException thrown while getting the session or connection is rethrown
		// unchecked, so it propagates to the caller. Only SQL errors and empty results produce -1.
		return transactionTemplate.execute(new TransactionCallback<Integer>() {
			@Override
			public Integer doInTransaction() {
				try {
					// The connection stays owned by the session; only the statement and the result
					// set are closed below.
					return getCountForQuery(sessionFactory.getSession().connection(), query);
				} catch (HibernateException e) {
					throw new RuntimeException("Failed to execute SQL query", e);
				}
			}
		});
	}

	/**
	 * @return negative value on error.
	 */
	private static int getCountForQuery(Connection conn, String query) {
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.createStatement();
			rs = st.executeQuery(query);
			// Only the first column of the first row is read. An SQL NULL there gives 0, as getInt
			// does by JDBC rules.
			if (rs.next() == true) {
				return rs.getInt(1);
			} else {
				log.warn("Unable to execute usage info query: no data returned.");
				return -1;
			}
		} catch (SQLException e) {
			log.warn("Unable to execute usage info query: " + query + " - " + e.getMessage(), e);
			return -1;
		} finally {
			// These calls run on both the success path and the failure path, closing the result
			// set before its statement.
			SQLUtils.closeResultSetQuietly(rs);
			SQLUtils.closeStatementQuietly(st);
		}
	}
}
