package com.galbevel.confluence.plugin.archiving.service.task;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.galbevel.confluence.plugin.archiving.service.task.result.LongRunningTaskResult;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Simple service responsible for caching task results.
 *
 */
public class ContentLifecycleLongRunningTaskResultManager
{
    private static final Logger log = Logger.getLogger(ContentLifecycleLongRunningTaskResultManager.class);

    private static final String CACHE_NAME = "Archiving Plugin: Long Running Task Results";

    private final Cache<String, LongRunningTaskResult> cache;

    public ContentLifecycleLongRunningTaskResultManager(CacheManager cacheManager)
    {
        // Results are kept only in this cache, for 24 hours after their last access.
        cache = cacheManager.getCache(
                CACHE_NAME,
                null,
                new CacheSettingsBuilder()
                        .expireAfterAccess(24, TimeUnit.HOURS)
                        .build()
        );
    }

    /**
     * @param taskId the task id
     * @return the result of the matching task (can be {@code null})
     */
    public LongRunningTaskResult getResult(String taskId)
    {
        log.debug(String.format("Getting task result <%s> from cache", taskId));
        // Returns null for an unknown id or an expired result.
        return cache.get(taskId);
    }

    /**
     * @param taskId the task id
     * @param result the result of the matching task (may be {@code null})
     */
    public void putResult(String taskId, LongRunningTaskResult result)
    {
        log.debug(String.format("Putting task result <%s> to cache: %s", taskId, result));
        // A result stored under the same task id replaces the previous one; a null result removes
        // it, as the cache holds no null values.
        if (result != null)
        {
            cache.put(taskId, result);
        }
        else
        {
            cache.remove(taskId);
        }
    }
}
