/*
 * Keeps each named cache in memory for the manager's life; a later getCache with the same name
 * returns the first cache and ignores the new loader and settings.
 */
package com.atlassian.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the host: caches in memory. Each cache keeps its entries in access order and honours
 * the expiry times and the entry limit of its settings; on a miss its loader, if any, supplies the value.
 */
public class DefaultCacheManager implements CacheManager {

    private final Map<String, MemoryCache<?, ?>> caches = new ConcurrentHashMap<String, MemoryCache<?, ?>>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<K, V>(n, loader, settings));
    }

    /** One cache: a LinkedHashMap in access order, guarded by the cache itself. */
    private static final class MemoryCache<K, V> implements Cache<K, V> {

        private final String name;
        private final CacheLoader<K, V> loader;
        private final long expireAfterAccess;
        private final long expireAfterWrite;
        private final int maxEntries;
        private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true);

        MemoryCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
            this.name = name;
            this.loader = loader;
            this.expireAfterAccess = settings != null && settings.getExpireAfterAccess() != null ? settings.getExpireAfterAccess() : -1;
            this.expireAfterWrite = settings != null && settings.getExpireAfterWrite() != null ? settings.getExpireAfterWrite() : -1;
            this.maxEntries = settings != null && settings.getMaxEntries() != null ? settings.getMaxEntries() : -1;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public synchronized Collection<K> getKeys() {
            purgeExpired(System.currentTimeMillis());
            return new ArrayList<K>(entries.keySet());
        }

        @Override
        public V get(K key) {
            synchronized (this) {
                long now = System.currentTimeMillis();
                Entry<V> entry = entries.get(key);
                if (entry != null && entry.isExpired(now, expireAfterAccess, expireAfterWrite)) {
                    entries.remove(key);
                    entry = null;
                }
                if (entry != null) {
                    entry.accessed = now;
                    return entry.value;
                }
            }
            if (loader == null) {
                return null;
            }
            // The loader runs outside the lock, so two threads missing the same key may both load
            // it and the later put wins, unlike the atlassian-cache memory caches, which load a
            // key once.
            V loaded = loader.load(key);
            if (loaded != null) {
                put(key, loaded);
            }
            return loaded;
        }

        @Override
        public synchronized void put(K key, V value) {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(value, "value");
            long now = System.currentTimeMillis();
            entries.put(key, new Entry<V>(value, now));
            if (maxEntries >= 0) {
                Iterator<K> eldest = entries.keySet().iterator();
                while (entries.size() > maxEntries && eldest.hasNext()) {
                    eldest.next();
                    eldest.remove();
                }
            }
        }

        @Override
        public synchronized void remove(K key) {
            entries.remove(key);
        }

        @Override
        public synchronized boolean remove(K key, V value) {
            Entry<V> entry = entries.get(key);
            return entry != null && Objects.equals(entry.value, value) && entries.remove(key) != null;
        }

        private void purgeExpired(long now) {
            entries.values().removeIf(e -> e.isExpired(now, expireAfterAccess, expireAfterWrite));
        }

        @Override
        public String toString() {
            return "Cache[" + name + "]";
        }
    }

    private static final class Entry<V> {
        final V value;
        final long written;
        long accessed;

        Entry(V value, long now) {
            this.value = value;
            this.written = now;
            this.accessed = now;
        }

        boolean isExpired(long now, long afterAccess, long afterWrite) {
            return (afterAccess >= 0 && now - accessed >= afterAccess) || (afterWrite >= 0 && now - written >= afterWrite);
        }
    }
}
