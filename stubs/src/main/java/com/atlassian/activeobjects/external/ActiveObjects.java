package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * Stand-in of the host: a plug-in's ActiveObjects entity manager. Entities are interfaces; their rows live in
 * tables of the host database.
 */
public interface ActiveObjects {

    /** Creates the entities' tables, or adds the columns and indexes they lack. */
    void migrate(Class<? extends RawEntity<?>>... entities);

    /** Creates a row with the given column values and returns its entity. */
    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    /** Creates a row with the given column values (keys are column names) and returns its entity. */
    <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params);

    /** The entity of that key, or null when there is no such row. */
    <T extends RawEntity<K>, K> T get(Class<T> type, K key);

    /** Every entity of the type (possibly none). */
    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    /** The entities matching the query (where with parameters, order, limit, offset). */
    <T extends RawEntity<K>, K> T[] find(Class<? super T> type, Query query);

    /** The entities matching an SQL where clause with its parameters. */
    <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

    /** The number of rows matching the query's where clause. */
    <K> int count(Class<? extends RawEntity<K>> type, Query query);

    /** Deletes the entities' rows. */
    void delete(RawEntity<?>... entities);

    /** Deletes the rows matching an SQL where clause; returns how many were deleted. */
    <T extends RawEntity<K>, K> int deleteWithSQL(Class<T> type, String criteria, Object... parameters);

    /** Runs the callback in a transaction and returns its result. */
    <T> T executeInTransaction(TransactionCallback<T> callback);
}
