package com.atlassian.cache;

/** Stand-in of the host: how a cache keeps its entries; each setting is null when not set. */
public interface CacheSettings {

    /** Milliseconds an entry lives after its last read or write. */
    Long getExpireAfterAccess();

    /** Milliseconds an entry lives after its last write. */
    Long getExpireAfterWrite();

    /** Most entries kept; the least recently used go first. */
    Integer getMaxEntries();
}
