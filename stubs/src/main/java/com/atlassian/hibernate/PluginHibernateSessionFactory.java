package com.atlassian.hibernate;

import net.sf.hibernate.Session;

/**
 * Stand-in of the host: gives plug-ins a Hibernate session on the host database.
 */
public interface PluginHibernateSessionFactory {

    /** A session whose {@code connection()} is a connection to the host database. */
    Session getSession();
}
