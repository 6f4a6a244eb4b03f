/*
 * Keeps one content quality statistics row per space key in ActiveObjects and reads it back as
 * ContentQualityStats. Saving replaces any existing row for the space inside one transaction, and
 * the single-space lookup relies on that one-row rule, throwing when it is broken. The multi-space
 * lookup loads all rows and filters them in memory.
 */
package com.galbevel.confluence.plugin.archiving.service.persistence;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.galbevel.confluence.plugin.archiving.model.ContentQualityStats;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentQualityStatsAo;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

/**
 * Entity manager responsible for saving and retrieving content quality statistics.
 */
public class ContentQualityStatsManager {

  private static Logger log = Logger.getLogger(ContentQualityStatsManager.class);

  private ActiveObjects ao;

  public ContentQualityStatsManager(final ActiveObjects ao) {
    this.ao = ao;
  }

  /**
   * The stored fresh count is total minus expired; for example 50 pages with 12 expired are stored
   * as 38 fresh pages. The calculation date is the time of the call.
   */
  public void saveContentQualityStats(final Space space, final int numberOfPages, final int numberOfExpiredPages,
      final int numberOfNotViewedPages, final int numberOfArchivedPages) {

    // Delete and create run in one transaction, so if create fails the delete is rolled back and
    // the previous row stays.
    ao.executeInTransaction(new TransactionCallback<Void>() {
      public Void doInTransaction() {
        final List<DBParam> params = Arrays.asList(new DBParam("SPACE_KEY", space.getKey()), new DBParam(
            "CALCULATION_DATE", new Date()), new DBParam("FRESH_PAGES", numberOfPages - numberOfExpiredPages),
            new DBParam("EXPIRED_PAGES", numberOfExpiredPages), new DBParam("NOT_VIEWED_PAGES",
                numberOfNotViewedPages), new DBParam("ARCHIVED_PAGES", numberOfArchivedPages));

        // Delete existing stats, if any
        ao.deleteWithSQL(ContentQualityStatsAo.class, "SPACE_KEY = ?", space.getKey());

        // Save just calculated stats
        ao.create(ContentQualityStatsAo.class, params.toArray(new DBParam[0]));

        log.debug(String.format("Content quality stats saved for <%s>", space.getKey()));
        return null;
      }
    });
  }

  /**
   * Returns null when the space has no stats; more than one row throws IllegalStateException
   * instead of picking one.
   */
  public ContentQualityStats getContentQualityStatsBySpace(final String spaceKey) {

    return ao.executeInTransaction(new TransactionCallback<ContentQualityStats>() {
      public ContentQualityStats doInTransaction() {
        final ContentQualityStatsAo[] contentQualityStatsAos = ao.find(ContentQualityStatsAo.class, Query.select()
            .where("SPACE_KEY = ?", spaceKey));

        final int numberOfAos = contentQualityStatsAos.length;
        if (numberOfAos > 1) {
          throw new IllegalStateException(String.format(
              "%d content quality stats found for space <%s> (should be 0 or 1!)", numberOfAos, spaceKey));
        }

        return (numberOfAos > 0) ? ContentQualityStats.fromAo(contentQualityStatsAos[0]) : null;
      }
    });
  }

  /**
   * Reads every stats row and keeps those whose space key is in spaceKeys; requested spaces
   * without stats are simply absent from the map. The map is filled inside the callback and
   * returned after the transaction ends.
   */
  public Map<String, ContentQualityStats> getContentQualityStatsBySpaces(final Set<String> spaceKeys) {
    final Map<String, ContentQualityStats> statsBySpaces = new HashMap<>();

    ao.executeInTransaction(new TransactionCallback<Void>() {
      public Void doInTransaction() {
        final ContentQualityStatsAo[] contentQualityStatsAos = ao.find(ContentQualityStatsAo.class);

        for (ContentQualityStatsAo contentQualityStatsAo : contentQualityStatsAos) {
          final ContentQualityStats contentQualityStats = ContentQualityStats.fromAo(contentQualityStatsAo);
          String spaceKey = contentQualityStats.getSpaceKey();

          if (spaceKeys.contains(spaceKey)) {
            statsBySpaces.put(spaceKey, contentQualityStats);
          }
        }

        return null;
      }
    });

    return statsBySpaces;
  }
}
