/*
 * Derives day counts for one space from per-page view and update records. It gives the days since
 * the newest view among not-viewed pages, the days since the newest update among expired pages,
 * and the days until the first automatic archiving by age. Every count is measured against one
 * timestamp captured when the tool is built. Results from one instance therefore agree with each
 * other but drift from real time if the instance is kept. The archiving configuration for a space
 * comes from the configuration manager, looked up by space key.
 */
package com.galbevel.confluence.plugin.archiving.tool;

import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.ContentUpdate;
import com.galbevel.confluence.plugin.archiving.model.ContentView;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightPage;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightSpace;
import com.galbevel.confluence.plugin.archiving.util.limited.LimitedMap;

import java.util.Map;

import org.apache.commons.lang.time.DateUtils;

public class PageStatsTool {

    private ContentArchivingConfigurationManager contentArchivingConfigurationManager;
    /**
     * Captured once per instance, so every day count from this tool uses the same reference time.
     */
    private final long now = System.currentTimeMillis();

    public PageStatsTool(final ContentArchivingConfigurationManager contentArchivingConfigurationManager) {
        this.contentArchivingConfigurationManager = contentArchivingConfigurationManager;
    }

    public long getLastViewedPageAgeInDays(final LightSpace space, final LimitedMap<LightSpace, LimitedMap<LightPage, ContentView>> spacesToNotViewedPages) {
        // The space needs at least one entry. Otherwise the maximum stays Long.MIN_VALUE, and now
        // minus that value overflows in daysSince.
        long maxLastViewTime = Long.MIN_VALUE;
        for (final ContentView lastView : spacesToNotViewedPages.get(space).values()) {
            final long lastViewTime = lastView.getViewDate().getTime();
            if (lastViewTime > maxLastViewTime) {
                maxLastViewTime = lastViewTime;
            }
        }
        // Whole days since the newest view: a view 3.5 days ago gives 3.
        return daysSince(maxLastViewTime);
    }

    public long getLastUpdatedPageAgeInDays(final LightSpace space, final LimitedMap<LightSpace, LimitedMap<LightPage, ContentUpdate>> spacesToExpiredPages) {
        long maxLastUpdateTime = Long.MIN_VALUE;
        for (final ContentUpdate lastUpdate : spacesToExpiredPages.get(space).values()) {
            final long lastUpdateTime = lastUpdate.getUpdateDate().getTime();
            if (lastUpdateTime > maxLastUpdateTime) {
                maxLastUpdateTime = lastUpdateTime;
            }
        }
        return daysSince(maxLastUpdateTime);
    }

    /**
     * Returns -1 when archiving by age is off, and -2 when every expired page is explicitly
     * expired. Otherwise it returns the days until the oldest remaining page reaches the archiving
     * age, which is 0 or negative once that page is due.
     */
    public long getFirstPageAutoArchivingInDays(final LightSpace space, final Map<LightSpace, Map<LightPage, ContentUpdate>> spacesToExpiredPages) {
        final ContentArchivingConfiguration config = getArchivingConfiguration(space);

        if (!config.isPageArchivingByAgeEnabled()) {
            return -1;
        }

        // Explicitly expired pages are skipped, so only pages that expired by age decide the
        // countdown.
        final ContentUpdate minNonExplicitlyExpiredLastUpdate = getMinNonExplicitlyExpiredLastUpdate(space, spacesToExpiredPages);

        if (minNonExplicitlyExpiredLastUpdate == null) {
            return -2;
        }

        // An update 10 days ago with age 30 leaves 20 days, plus 1 gives 21. Division truncates
        // toward zero, so a partial day is dropped before adding 1. An update 40 days ago gives -9.
        return 1 + (minNonExplicitlyExpiredLastUpdate.getUpdateDate().getTime() + config.getPageArchivingAge() * DateUtils.MILLIS_PER_DAY - now) / DateUtils.MILLIS_PER_DAY;
    }

    /**
     * Resolved by space key through the manager, and fetched again on every call.
     */
    public ContentArchivingConfiguration getArchivingConfiguration(final LightSpace space) {
        return contentArchivingConfigurationManager.findResolvedConfiguration(space.getKey());
    }

    protected ContentUpdate getMinNonExplicitlyExpiredLastUpdate(final LightSpace space, final Map<LightSpace, Map<LightPage, ContentUpdate>> spacesToExpiredPages) {
        ContentUpdate minNonExplicitlyExpiredLastUpdate = null;
        // Keeps the record with the earliest update date; on a tie the first one met stays.
        for (final ContentUpdate lastUpdate : spacesToExpiredPages.get(space).values()) {
            if (!lastUpdate.isExplicitlyExpired() && (minNonExplicitlyExpiredLastUpdate == null ||
                    lastUpdate.getUpdateDate().getTime() < minNonExplicitlyExpiredLastUpdate.getUpdateDate().getTime())) {
                minNonExplicitlyExpiredLastUpdate = lastUpdate;
            }
        }
        return minNonExplicitlyExpiredLastUpdate;
    }

    private long daysSince(final long time) {
        // Truncates toward zero, so 47 hours gives 1 and a time in the future gives 0 or a
        // negative count.
        return (now - time) / DateUtils.MILLIS_PER_DAY;
    }
}
