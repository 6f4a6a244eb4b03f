/*
 * Holds the outcome of a content archiving task. It keeps the spaces covered, the merged
 * configuration, and the archiving, view and expiration stats. All of these are given to the
 * constructor and only read afterwards. It names the web action "archiving" and leaves the
 * redirect URL empty, as the base class sets it.
 */
package com.galbevel.confluence.plugin.archiving.service.task.result;

import com.atlassian.fugue.Option;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingStats;
import com.galbevel.confluence.plugin.archiving.model.ContentExpirationStats;
import com.galbevel.confluence.plugin.archiving.model.ContentViewStats;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightSpace;

import java.util.List;

public class ContentArchivingLongRunningTaskResult extends LongRunningTaskResult {

    private List<LightSpace> spaces;
    private AggregatedContentArchivingConfiguration configuration;
    private ContentArchivingStats archivingStats;
    private ContentViewStats viewStats;
    private ContentExpirationStats expirationStats;

    public ContentArchivingLongRunningTaskResult(
            final List<LightSpace> spaces,
            final AggregatedContentArchivingConfiguration configuration,
            final ContentArchivingStats archivingStats,
            final ContentViewStats viewStats,
            final ContentExpirationStats expirationStats) {
        // The references are stored as passed in, so later changes to the given list show up
        // through getSpaces.
        this.spaces = spaces;
        this.configuration = configuration;
        this.archivingStats = archivingStats;
        this.viewStats = viewStats;
        this.expirationStats = expirationStats;
    }

    public List<LightSpace> getSpaces() {
        return spaces;
    }

    public AggregatedContentArchivingConfiguration getConfiguration() {
        return configuration;
    }

    public ContentArchivingStats getArchivingStats() {
        return archivingStats;
    }

    public ContentViewStats getViewStats() {
        return viewStats;
    }

    public ContentExpirationStats getExpirationStats() {
        return expirationStats;
    }

    @Override
    public Option<String> getResultWebAction() {
        // This class does not override getResultRedirectUrl, so a caller reading this result finds
        // only this action and no redirect.
        return Option.<String>some("archiving");
    }

    @Override
    public String toString() {
        // Needs a non-null spaces list; with three spaces it gives "{ Content archiving on 3
        // spaces }".
        return String.format("{ Content archiving on %d spaces }", spaces.size());
    }
}
