package com.atlassian.cache;

/** Stand-in of the host: gives named caches. */
public interface CacheManager {

    /** The cache of that name (the same instance for the same name), created with the loader and settings on first use. */
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
