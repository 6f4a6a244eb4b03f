/*
 * Replaces the events in a space-to-page nested map with anonymized copies when system settings
 * hide last viewers or last updaters. The map method walks every space and page in the source's
 * iteration order and passes each event to anonymizeEvent. anonymizeEvent checks the viewer
 * setting for ContentView events and the updater setting for all other events. The result keeps
 * the source's limits and dropped counts.
 */
package com.galbevel.confluence.plugin.archiving.service.support.reduce;

import com.galbevel.confluence.plugin.archiving.model.Anonymizable;
import com.galbevel.confluence.plugin.archiving.model.ContentView;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;
import com.galbevel.confluence.plugin.archiving.service.persistence.SystemSettingsManager;
import com.galbevel.confluence.plugin.archiving.util.limited.LimitedMap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataAnonymizer {

    private static Logger log = Logger.getLogger(DataAnonymizer.class);


    /**
     * @return limited and anonymized map
     */
    public static <T extends Anonymizable<?>> LimitedMap<LightSpace, LimitedMap<LightPage, T>> anonymizeSpaceKeyedPageKeyedMap(LimitedMap<LightSpace, LimitedMap<LightPage, T>> spacesToPageKeyedMaps) {
        // When neither setting is on, the same instance is returned rather than a copy, so the
        // caller gets back exactly what it passed in.
        if (!SystemSettingsManager.isHideLastViewer() && !SystemSettingsManager.isHideLastUpdater()) {
            return spacesToPageKeyedMaps;
        }
        Map<LightSpace, LimitedMap<LightPage, T>> anonymizedSpacesToPageKeyedMaps = new LinkedHashMap<>();

        // Computed only for the debug timing message below.
        int totalCount = ModelUtils.getLimitedMapValuedLimitedMapSize(spacesToPageKeyedMaps);
        long start = System.currentTimeMillis();

        for (LightSpace space : spacesToPageKeyedMaps.keySet()) {
            LimitedMap<LightPage, T> pageKeyedMap = spacesToPageKeyedMaps.get(space);
            // Each inner map gets a limit equal to its source size, so anonymizing never drops
            // pages, and keeps the count of pages its source had dropped.
            LimitedMap<LightPage, T> anonymizedPageKeyedMap = new LimitedMap<>(new LinkedHashMap<LightPage, T>(), pageKeyedMap.size(), pageKeyedMap.getRemainingCount());

            for (LightPage page : pageKeyedMap.keySet()) {
                T anonymizedEvent = anonymizeEvent(pageKeyedMap.get(page));
                anonymizedPageKeyedMap.put(page, anonymizedEvent);
            }
            anonymizedSpacesToPageKeyedMaps.put(space, anonymizedPageKeyedMap);
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("%d items anonymized in %d ms", totalCount, System.currentTimeMillis() - start));
        }
        // The outer map is built the same way as the inner maps: its limit equals the source size
        // and it carries the source's remaining count, so no spaces are lost and the count of
        // dropped spaces survives.
        return new LimitedMap<>(anonymizedSpacesToPageKeyedMaps, spacesToPageKeyedMaps.size(), spacesToPageKeyedMaps.getRemainingCount());
    }


    /**
     * Anonymizes views if last viewers are hidden, and any other event if last updaters are hidden.
     */
    public static <T extends Anonymizable<?>> T anonymizeEvent(T event) {

        // A ContentView is judged only by the viewer setting and every other event only by the
        // updater setting. For example, with only the updater setting on, a ContentView is
        // returned unchanged.
        boolean shouldAnonymize = (!(event instanceof ContentView) && SystemSettingsManager.isHideLastUpdater()) ||
                (event instanceof ContentView && SystemSettingsManager.isHideLastViewer());
        // The unchecked cast assumes anonymized() returns the event's own type, as
        // LightPageArchiving.anonymized() does.
        return shouldAnonymize ? (T) event.anonymized() : event;
    }

}
