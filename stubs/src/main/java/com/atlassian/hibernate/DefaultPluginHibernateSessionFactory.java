package com.atlassian.hibernate;

import com.atlassian.confluence.standin.HostTransactions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

/**
 * Stand-in of the host: gives sessions whose only work is {@code connection()}: inside a transaction the
 * connection of the thread's transaction, outside one a connection of the session's own, closed by
 * {@code close()}. Every other session method throws UnsupportedOperationException.
 */
public class DefaultPluginHibernateSessionFactory implements PluginHibernateSessionFactory {

    private final HostTransactions transactions;

    public DefaultPluginHibernateSessionFactory(HostTransactions transactions) {
        this.transactions = transactions;
    }

    @Override
    public Session getSession() {
        return (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {Session.class},
                new SessionHandler());
    }

    /** The behaviour of one session. */
    private final class SessionHandler implements InvocationHandler {

        private Connection own;
        private boolean open = true;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "connection":
                    return connection();
                case "close":
                    return close();
                case "isOpen":
                    return open;
                case "isConnected":
                    return open;
                // Flush does nothing here, whereas a Hibernate session writes its pending changes
                // to the database; this session keeps no pending changes.
                case "flush":
                    return null;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "StandInSession@" + Integer.toHexString(System.identityHashCode(proxy));
                // A Hibernate session also queries, loads and saves entities; this stub refuses
                // all of that.
                default:
                    throw new UnsupportedOperationException("Session." + method.getName()
                            + " is not provided by the stand-in host");
            }
        }

        private Connection connection() throws HibernateException {
            if (!open) {
                throw new HibernateException("Session is closed");
            }
            Connection shared = transactions.currentConnection();
            if (shared != null) {
                return shared;
            }
            if (own == null) {
                own = transactions.open();
            }
            return own;
        }

        private Connection close() throws HibernateException {
            open = false;
            if (own != null) {
                try {
                    own.close();
                } catch (SQLException e) {
                    throw new HibernateException(e);
                } finally {
                    own = null;
                }
            }
            return null;
        }
    }
}
