/*
 * Computes page counts and percentages of content quality at three levels: one space, one space
 * category, and all spaces together. It works from two maps given to the constructor, category
 * label to spaces and space key to stats. Per-space counts are read straight from the stats, and
 * missing or null stats count as zero. Category and total counts add up the per-space counts, and
 * each percentage comes from counts through safePercentage, with complementary percentages taken
 * as 100 minus the other. Nothing is cached, so every getter recomputes from the maps.
 */
package com.galbevel.confluence.plugin.archiving.tool;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.spaces.Space;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.galbevel.confluence.plugin.archiving.model.ContentQualityStats;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;

public class ContentQualityStatsTool {

    /**
     * The same space may appear under more than one category.
     */
    private Map<Label, Collection<Space>> spacesBySpaceCategories;
    /**
     * Keyed by space key; a null value is treated the same as no stats for that space.
     */
    private Map<String, ContentQualityStats> statsBySpaces;

    public ContentQualityStatsTool(final Map<Label, Collection<Space>> spacesBySpaceCategories,
                                   final Map<String, ContentQualityStats> statsBySpaces) {
        this.spacesBySpaceCategories = spacesBySpaceCategories;
        this.statsBySpaces = statsBySpaces;
    }

    /* ---------- Spaces ---------- */

    public int getSpaceCount() {
        // getSpaces collects the spaces into a set, so a space listed under two categories counts
        // once, as far as Space equality treats the entries as the same.
        return getSpaces().size();
    }

    public Set<Label> getSpaceCategories() {
        return spacesBySpaceCategories.keySet();
    }

    public Collection<Space> getSpacesBySpaceCategory(final Label spaceCategory) {
        // Returns whatever the map holds, which is null for an unknown label.
        return spacesBySpaceCategories.get(spaceCategory);
    }

    private Set<Space> getSpaces() {
        // MapUtils.isEmpty is also true for a null map, so a null or empty map gives an empty set
        // instead of failing.
        return !MapUtils.isEmpty(spacesBySpaceCategories) ? Sets.newHashSet(Iterables.concat(spacesBySpaceCategories.values())) : Collections.<Space>emptySet();
    }

    /* ---------- Time ---------- */


    /**
     * Returns the minimum time of creation found across all available space stats.
     *
     * @return the minimum available time of creation
     */
    public Date getTimestamp() {
        // Starts from the current time, so with no non-null stats, or with all stats dated later,
        // the current time is returned.
        Date creationDate = new Date();
        for (final ContentQualityStats spaceStats : statsBySpaces.values()) {
            if (spaceStats != null && spaceStats.getDate().before(creationDate)) {
                creationDate = spaceStats.getDate();
            }
        }
        return creationDate;
    }

    /* ---------- Validation ---------- */

    /**
     * Is there any stat information available amongst the space stats?
     *
     * @return true if there are stats
     */
    public boolean hasValidStats() {
        // An empty map, or one holding only null values, gives false.
        for (final ContentQualityStats contentQualityStats : statsBySpaces.values()) {
            if (contentQualityStats != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does every single space have stat information available?
     *
     * @return true if every space has stats
     */
    public boolean hasValidCompleteStats() {
        // With no spaces the loop never runs and the result is true.
        for (final Space space : getSpaces()) {
            if (!hasValidSpaceStats(space)) {
                return false;
            }
        }
        return true;
    }

    public boolean hasValidSpaceStats(final Space space) {
        return statsBySpaces.get(space.getKey()) != null;
    }

    /* ---------- Total ---------- */

    // Quality

    public int getQualityPercentageTotal() {
        // Integer mean of the two percentages: fresh 80 and viewed 61 give (80 + 61) / 2 = 70.
        return qualityPercentage(getFreshPagePercentageTotal(), getViewedPagePercentageTotal());
    }

    // Page fresh, expired, viewed

    public int getFreshPageCountTotal() {
        // Totals add up over the de-duplicated space set. Category sums iterate each category's
        // own collection, so a space in two categories counts in each category but only once in
        // the totals.
        int freshPages = 0;
        for (final Space space : getSpaces()) {
            freshPages += getFreshPageCountBySpace(space);
        }
        return freshPages;
    }

    public int getFreshPagePercentageTotal() {
        return safePercentage(getFreshPageCountTotal(), getPageCountTotal());
    }

    public int getExpiredPageCountTotal() {
        int expiredPages = 0;
        for (final Space space : getSpaces()) {
            expiredPages += getExpiredPageCountBySpace(space);
        }
        return expiredPages;
    }

    public int getExpiredPagePercentageTotal() {
        // Taken as a complement, so fresh and expired always add to 100. With no pages the fresh
        // share is 0 and the expired share is 100.
        return 100 - getFreshPagePercentageTotal();
    }

    public int getViewedPageCountTotal() {
        // Viewed pages are not read from the stats; they are the page count less the not-viewed
        // count.
        return getPageCountTotal() - getNotViewedPageCountTotal();
    }

    public int getViewedPagePercentageTotal() {
        // As a complement, this is 100 when there are no pages, because the not-viewed share is
        // then 0.
        return 100 - getNotViewedPagePercentageTotal();
    }

    public int getNotViewedPageCountTotal() {
        int notViewedPages = 0;
        for (final Space space : getSpaces()) {
            notViewedPages += getNotViewedPageCountBySpace(space);
        }
        return notViewedPages;
    }

    public int getNotViewedPagePercentageTotal() {
        return safePercentage(getNotViewedPageCountTotal(), getPageCountTotal());
    }

    public int getPageCountTotal() {
        // The page count covers only fresh and expired pages; archived pages join in only in the
        // combined count.
        return getFreshPageCountTotal() + getExpiredPageCountTotal();
    }

    public int getPagePercentageTotal() {
        // Share of live pages among all pages including archives: 90 live and 10 archived give 100
        // * 90 / 100 = 90.
        return safePercentage(getPageCountTotal(), getCombinedPageCountTotal());
    }

    // Archives

    public int getArchivedPageCountTotal() {
        int archivedPages = 0;
        for (final Space space : getSpaces()) {
            archivedPages += getArchivedPageCountBySpace(space);
        }
        return archivedPages;
    }

    public int getArchivedPagePercentageTotal() {
        // Derived as the complement, so rounding falls on this side: 2 live of 3 combined gives 66
        // here and 34 archived, not 33.
        return 100 - getPagePercentageTotal();
    }

    public int getCombinedPageCountTotal() {
        return getPageCountTotal() + getArchivedPageCountTotal();
    }

    /* ---------- Spaces categories ---------- */

    // Quality

    public int getQualityPercentageBySpaceCategory(final Label spaceCategory) {
        return qualityPercentage(getFreshPagePercentageBySpaceCategory(spaceCategory), getViewedPagePercentageBySpaceCategory(spaceCategory));
    }

    // Page fresh, expired, viewed

    public int getFreshPageCountBySpaceCategory(final Label spaceCategory) {
        int freshPages = 0;
        // Iterates the category's collection directly, so the label must be a key of the map or
        // this throws NullPointerException, and a space listed twice in the collection counts
        // twice.
        for (final Space space : spacesBySpaceCategories.get(spaceCategory)) {
            freshPages += getFreshPageCountBySpace(space);
        }
        return freshPages;
    }

    public int getFreshPagePercentageBySpaceCategory(final Label spaceCategory) {
        return safePercentage(getFreshPageCountBySpaceCategory(spaceCategory), getPageCountBySpaceCategory(spaceCategory));
    }

    public int getExpiredPageCountBySpaceCategory(final Label spaceCategory) {
        int expiredPages = 0;
        for (final Space space : spacesBySpaceCategories.get(spaceCategory)) {
            expiredPages += getExpiredPageCountBySpace(space);
        }
        return expiredPages;
    }

    public int getExpiredPagePercentageBySpaceCategory(final Label spaceCategory) {
        return 100 - getFreshPagePercentageBySpaceCategory(spaceCategory);
    }

    public int getViewedPageCountBySpaceCategory(final Label spaceCategory) {
        return getPageCountBySpaceCategory(spaceCategory) - getNotViewedPageCountBySpaceCategory(spaceCategory);
    }

    public int getViewedPagePercentageBySpaceCategory(final Label spaceCategory) {
        return 100 - getNotViewedPagePercentageBySpaceCategory(spaceCategory);
    }

    public int getNotViewedPageCountBySpaceCategory(final Label spaceCategory) {
        int notViewedPages = 0;
        for (final Space space : spacesBySpaceCategories.get(spaceCategory)) {
            notViewedPages += getNotViewedPageCountBySpace(space);
        }
        return notViewedPages;
    }

    public int getNotViewedPagePercentageBySpaceCategory(final Label spaceCategory) {
        return safePercentage(getNotViewedPageCountBySpaceCategory(spaceCategory), getPageCountBySpaceCategory(spaceCategory));
    }

    public int getPageCountBySpaceCategory(final Label spaceCategory) {
        return getFreshPageCountBySpaceCategory(spaceCategory) + getExpiredPageCountBySpaceCategory(spaceCategory);
    }

    public int getPagePercentageBySpaceCategory(final Label spaceCategory) {
        return safePercentage(getPageCountBySpaceCategory(spaceCategory), getCombinedPageCountBySpaceCategory(spaceCategory));
    }

    // Archives

    public int getArchivedPageCountBySpaceCategory(final Label spaceCategory) {
        int archivedPages = 0;
        for (final Space space : spacesBySpaceCategories.get(spaceCategory)) {
            archivedPages += getArchivedPageCountBySpace(space);
        }
        return archivedPages;
    }

    public int getArchivedPagePercentageBySpaceCategory(final Label spaceCategory) {
        return 100 - getPagePercentageBySpaceCategory(spaceCategory);
    }

    public int getCombinedPageCountBySpaceCategory(final Label spaceCategory) {
        return getPageCountBySpaceCategory(spaceCategory) + getArchivedPageCountBySpaceCategory(spaceCategory);
    }

    /* ---------- Spaces ---------- */

    // Quality

    public int getQualityPercentageBySpace(final Space space) {
        return qualityPercentage(getFreshPagePercentageBySpace(space), getViewedPagePercentageBySpace(space));
    }

    // Page fresh, expired, viewed

    public int getFreshPageCountBySpace(final Space space) {
        // The space's key looks up its stats; missing or null stats give 0, and the same holds for
        // the other per-space counts.
        final ContentQualityStats spaceStats = statsBySpaces.get(space.getKey());
        return spaceStats != null ? spaceStats.getFreshPages() : 0;
    }

    public int getFreshPagePercentageBySpace(final Space space) {
        return safePercentage(getFreshPageCountBySpace(space), getPageCountBySpace(space));
    }

    public int getExpiredPageCountBySpace(final Space space) {
        final ContentQualityStats spaceStats = statsBySpaces.get(space.getKey());
        return spaceStats != null ? spaceStats.getExpiredPages() : 0;
    }

    public int getExpiredPagePercentageBySpace(final Space space) {
        return 100 - getFreshPagePercentageBySpace(space);
    }

    public int getViewedPageCountBySpace(final Space space) {
        return getPageCountBySpace(space) - getNotViewedPageCountBySpace(space);
    }

    public int getViewedPagePercentageBySpace(final Space space) {
        return 100 - getNotViewedPagePercentageBySpace(space);
    }

    public int getNotViewedPageCountBySpace(final Space space) {
        final ContentQualityStats spaceStats = statsBySpaces.get(space.getKey());
        return spaceStats != null ? spaceStats.getNotViewedPages() : 0;
    }

    public int getNotViewedPagePercentageBySpace(final Space space) {
        return safePercentage(getNotViewedPageCountBySpace(space), getPageCountBySpace(space));
    }

    public int getPageCountBySpace(final Space space) {
        return getFreshPageCountBySpace(space) + getExpiredPageCountBySpace(space);
    }

    public int getPagePercentageBySpace(final Space space) {
        return safePercentage(getPageCountBySpace(space), getCombinedPageCountBySpace(space));
    }

    // Archives

    public int getArchivedPageCountBySpace(final Space space) {
        final ContentQualityStats spaceStats = statsBySpaces.get(space.getKey());
        return spaceStats != null ? spaceStats.getArchivedPages() : 0;
    }

    public int getArchivedPagePercentageBySpace(final Space space) {
        return 100 - getPagePercentageBySpace(space);
    }

    public int getCombinedPageCountBySpace(final Space space) {
        return getPageCountBySpace(space) + getArchivedPageCountBySpace(space);
    }

    /* ---------- Algorithms ---------- */

    private static int qualityPercentage(final int freshPercentage, final int viewedPercentage) {
        // Integer division drops the fraction, so 81 and 60 give 70.
        return (freshPercentage + viewedPercentage) / 2;
    }

    private static int safePercentage(final int part, final int total) {
        // A zero or negative total gives 0 instead of dividing by zero. Truncation makes 1 of 3
        // give 33. The product 100 * part is int arithmetic and overflows once part exceeds
        // 21,474,836.
        return total > 0 ? 100 * part / total : 0;
    }
}
