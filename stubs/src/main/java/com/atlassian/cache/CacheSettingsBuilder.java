/*
 * Collects expiry and size settings into an immutable CacheSettings; replicateViaCopy is kept only
 * for toString, as this stub's CacheSettings, unlike the atlassian-cache one, has no getter for
 * it.
 */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/** Stand-in of the host: fluent builder of CacheSettings. */
public class CacheSettingsBuilder {

    private Long expireAfterAccess;
    private Long expireAfterWrite;
    private Integer maxEntries;
    private Boolean replicateViaCopy;

    public CacheSettingsBuilder() {
    }

    public CacheSettingsBuilder expireAfterAccess(long expireAfter, TimeUnit timeUnit) {
        this.expireAfterAccess = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long expireAfter, TimeUnit timeUnit) {
        this.expireAfterWrite = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        this.replicateViaCopy = Boolean.TRUE;
        return this;
    }

    public CacheSettings build() {
        final Long access = expireAfterAccess;
        final Long write = expireAfterWrite;
        final Integer max = maxEntries;
        final Boolean copy = replicateViaCopy;
        return new CacheSettings() {
            @Override
            public Long getExpireAfterAccess() {
                return access;
            }

            @Override
            public Long getExpireAfterWrite() {
                return write;
            }

            @Override
            public Integer getMaxEntries() {
                return max;
            }

            @Override
            public String toString() {
                return "CacheSettings[expireAfterAccess=" + access + "ms, expireAfterWrite=" + write + "ms, maxEntries=" + max
                        + ", replicateViaCopy=" + copy + "]";
            }
        };
    }
}
