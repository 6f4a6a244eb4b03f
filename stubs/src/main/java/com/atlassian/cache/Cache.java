package com.atlassian.cache;

import java.util.Collection;

/** Stand-in of the host: a named map shared by all who ask for the cache by its name. */
public interface Cache<K, V> {

    String getName();

    /** The keys of the live entries. */
    Collection<K> getKeys();

    /** The value, loaded by the cache's loader on a miss if it has one; null when absent. */
    V get(K key);

    void put(K key, V value);

    void remove(K key);

    /** Removes the entry only while it holds that value; whether it did. */
    boolean remove(K key, V value);
}
