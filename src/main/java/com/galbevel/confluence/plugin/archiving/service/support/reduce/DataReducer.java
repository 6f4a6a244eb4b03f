/*
 * Turns Confluence Page-keyed maps into light snapshots and cuts nested space-and-page collections
 * down to caps, in a fixed order. Each limit method sorts spaces by name, then key, and pages by
 * title, then id. It then fills LimitedMap and LimitedList containers built with maxSpaces and
 * maxPagesPerSpace. The caps therefore apply in that sorted order, not in the input's iteration
 * order. The outer map's remaining count is reported in the debug log as the remaining spaces.
 */
package com.galbevel.confluence.plugin.archiving.service.support.reduce;

import com.atlassian.confluence.pages.Page;
import com.google.common.collect.Multimap;
import com.galbevel.confluence.plugin.archiving.model.PageArchiving;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;
import com.galbevel.confluence.plugin.archiving.util.limited.LimitedList;
import com.galbevel.confluence.plugin.archiving.util.limited.LimitedMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class DataReducer {

    private static Logger log = Logger.getLogger(DataReducer.class);
    /**
     * These comparators also decide deduplication: a TreeSet keeps one element out of any group
     * the comparator calls equal.
     */
    private static final Comparator<LightSpace> SPACE_COMPARATOR = new LightSpaceByNameComparator();
    private static final Comparator<LightPage> PAGE_COMPARATOR = new LightPageByNameComparator();


    /**
     * @return limited map
     */
    public static <T> LimitedMap<LightSpace, LimitedMap<LightPage, T>> limitSpaceKeyedPageKeyedMap(
            Map<LightSpace, Map<LightPage, T>> spacesToPageKeyedMaps, int maxSpaces, int maxPagesPerSpace) {

        LimitedMap<LightSpace, LimitedMap<LightPage, T>> limitedSpacesToPageKeyedMaps = new LimitedMap<>(new LinkedHashMap<>(maxSpaces), maxSpaces);
        // Total pages across all spaces, counted for the debug log only.
        int totalCount = ModelUtils.getMapValuedMapSize(spacesToPageKeyedMaps);
        int limitedTotalCount = 0;

        long start = System.currentTimeMillis();
        // Sorting decides which spaces come first when the cap is reached. For example, a space
        // named "Alpha" with key Z is placed before "Beta" with key B, because the name is
        // compared first.
        SortedSet<LightSpace> sortedSpaces = new TreeSet<>(SPACE_COMPARATOR);
        sortedSpaces.addAll(spacesToPageKeyedMaps.keySet());

        for (LightSpace space : sortedSpaces) {
            Map<LightPage, T> pageKeyedMap = spacesToPageKeyedMaps.get(space);
            SortedSet<LightPage> sortedPages = new TreeSet<>(PAGE_COMPARATOR);
            sortedPages.addAll(pageKeyedMap.keySet());

            // The inner map is put into the outer map before it is filled. Its pages are still
            // added through this local reference.
            LimitedMap<LightPage, T> limitedPageKeyedMap = new LimitedMap<>(new LinkedHashMap<LightPage, T>(maxPagesPerSpace), maxPagesPerSpace);
            limitedSpacesToPageKeyedMaps.put(space, limitedPageKeyedMap);
            for (LightPage page : sortedPages) {
                limitedPageKeyedMap.put(page, pageKeyedMap.get(page));
            }
            // Adds the inner map's size after the page cap has been applied, not the source page
            // count.
            limitedTotalCount += limitedPageKeyedMap.size();
        }
        if (log.isDebugEnabled()) {
            // Integer division of milliseconds by 1000, so any run shorter than a second logs 0 s.
            log.debug(String.format("%d pages limited to %d in %d s (limits: %d/%d, remaining spaces: %d)", totalCount, limitedTotalCount, (System.currentTimeMillis() - start) / 1000, maxSpaces, maxPagesPerSpace, limitedSpacesToPageKeyedMaps.getRemainingCount()));
        }
        return limitedSpacesToPageKeyedMaps;
    }

    /**
     * @return limited map
     */
    public static <T> LimitedMap<LightSpace, LimitedList<Long>> limitFlattenSpaceKeyedPageKeyedMap(
            Map<LightSpace, Map<LightPage, T>> spacesToPageKeyedMaps, int maxSpaces, int maxPagesPerSpace) {

        // Keeps only page ids per space; the values of type T are never read.
        LimitedMap<LightSpace, LimitedList<Long>> limitedSpacesToPageIds = new LimitedMap<>(new LinkedHashMap<>(maxSpaces), maxSpaces);
        int totalCount = ModelUtils.getMapValuedMapSize(spacesToPageKeyedMaps);
        int limitedTotalCount = 0;

        long start = System.currentTimeMillis();
        SortedSet<LightSpace> sortedSpaces = new TreeSet<>(SPACE_COMPARATOR);
        sortedSpaces.addAll(spacesToPageKeyedMaps.keySet());

        for (LightSpace space : sortedSpaces) {
            SortedSet<LightPage> sortedPages = new TreeSet<>(PAGE_COMPARATOR);
            sortedPages.addAll(spacesToPageKeyedMaps.get(space).keySet());

            LimitedList<Long> limitedPageIds = new LimitedList<>(new ArrayList<Long>(maxPagesPerSpace), maxPagesPerSpace);
            limitedSpacesToPageIds.put(space, limitedPageIds);
            for (LightPage page : sortedPages) {
                // Ids are added in title-then-id order, so the list is ordered by page title
                // rather than by id.
                limitedPageIds.add(page.getId());
            }
            limitedTotalCount += limitedPageIds.size();
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("%d page IDs limited to %d in %d s (limits: %d/%d, remaining spaces: %d)", totalCount, limitedTotalCount, (System.currentTimeMillis() - start) / 1000, maxSpaces, maxPagesPerSpace, limitedSpacesToPageIds.getRemainingCount()));
        }
        return limitedSpacesToPageIds;
    }


    /**
     * @return limited map
     */
    public static <T> LimitedMap<LightSpace, LimitedList<LightPage>> limitSpaceKeyedPageMultimap(
            Multimap<LightSpace, LightPage> spacesToPagesMultimap, int maxSpaces, int maxPagesPerSpace) {

        LimitedMap<LightSpace, LimitedList<LightPage>> limitedSpacesToPages = new LimitedMap<>(new LinkedHashMap<>(maxSpaces), maxSpaces);
        // Counts every space-page pair in the multimap, including pairs that the TreeSet below
        // merges when the comparator finds them equal.
        int totalCount = spacesToPagesMultimap.entries().size();
        int limitedTotalCount = 0;

        long start = System.currentTimeMillis();
        SortedSet<LightSpace> sortedSpaces = new TreeSet<>(SPACE_COMPARATOR);
        sortedSpaces.addAll(spacesToPagesMultimap.keySet());

        for (LightSpace space : sortedSpaces) {
            SortedSet<LightPage> sortedPages = new TreeSet<>(PAGE_COMPARATOR);
            sortedPages.addAll(spacesToPagesMultimap.get(space));

            LimitedList<LightPage> limitedPages = new LimitedList<>(new ArrayList<LightPage>(maxPagesPerSpace), maxPagesPerSpace);
            limitedSpacesToPages.put(space, limitedPages);
            for (LightPage page : sortedPages) {
                limitedPages.add(page);
            }
            limitedTotalCount += limitedPages.size();
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("%d pages limited to %d in %d s (limits: %d/%d, remaining spaces: %d)", totalCount, limitedTotalCount, (System.currentTimeMillis() - start) / 1000, maxSpaces, maxPagesPerSpace, limitedSpacesToPages.getRemainingCount()));
        }
        return limitedSpacesToPages;
    }


    /**
     * @return light map
     */
    public static <T> Map<LightPage, T> lightenPageKeyedMap(Map<Page, T> pageKeyedMap) {
        // Keeps the input's iteration order. If two Pages yield equal LightPages (same id, space
        // key and title), the entry stays at its first position and takes the later value.
        Map<LightPage, T> lightPageKeyedMap = new LinkedHashMap<>(pageKeyedMap.size());
        for (Map.Entry<Page, T> entry : pageKeyedMap.entrySet()) {
            lightPageKeyedMap.put(LightPage.fromPage(entry.getKey()), entry.getValue());
        }
        return lightPageKeyedMap;
    }


    /**
     * @return light map
     */
    public static <T> Map<LightPage, LightPageArchiving> lightenPageKeyedPageArchivingMap(Map<Page, PageArchiving> pageKeyedPageArchivingMap) {
        Map<LightPage, LightPageArchiving> lightPageKeyedPageArchivingMap = new LinkedHashMap<>(pageKeyedPageArchivingMap.size());
        for (Map.Entry<Page, PageArchiving> entry : pageKeyedPageArchivingMap.entrySet()) {
            // Values are also converted, to LightPageArchiving, so the result holds no Confluence
            // PageArchiving objects.
            lightPageKeyedPageArchivingMap.put(LightPage.fromPage(entry.getKey()), LightPageArchiving.fromPageArchiving(entry.getValue()));
        }
        return lightPageKeyedPageArchivingMap;
    }


    private static class LightSpaceByNameComparator implements Comparator<LightSpace> {

        @Override
        public int compare(LightSpace o1, LightSpace o2) {
            // Name decides first; the key only breaks ties between equal names. These are the same
            // fields LightSpace uses for equals.
            int result = ModelUtils.safeCompareStrings(o1.getName(), o2.getName());
            if (result != 0) return result;
            return ModelUtils.safeCompareStrings(o1.getKey(), o2.getKey());
        }
    }


    private static class LightPageByNameComparator implements Comparator<LightPage> {

        @Override
        public int compare(LightPage o1, LightPage o2) {
            int result = ModelUtils.safeCompareStrings(o1.getTitle(), o2.getTitle());
            if (result != 0) return result;
            // The page id breaks title ties, so two distinct pages with the same title both
            // survive the TreeSet.
            return ModelUtils.compareLongs(o1.getId(), o2.getId());
        }
    }
}
