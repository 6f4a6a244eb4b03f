package com.atlassian.cache;

/** Stand-in of the host: computes the value of a key missing from a cache. */
public interface CacheLoader<K, V> {

    /** The value for the key, or null when there is none. */
    V load(K key);
}
