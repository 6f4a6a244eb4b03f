package com.galbevel.confluence.plugin.archiving.service.eventindex;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.pages.Page;
import com.atlassian.fugue.Option;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.galbevel.confluence.plugin.archiving.model.base.ContentEvent;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Keeps the latest event per content id in a replicated cache journal and later writes it to the
 * database, one row per page. Subclasses supply the entity class, column names, serialization and
 * logger.
 */
public abstract class AbstractContentEventTracker<T extends ContentEvent> {

  // Limits maximum cluster-wide journal size
  public static final int CONTENT_EVENT_JOURNAL_MAXSIZE = 5000;

  private ActiveObjects ao;
  private TransactionTemplate transactionTemplate;
  private Cache<Long, String> clusterWideJournal;

  protected AbstractContentEventTracker(ActiveObjects ao, CacheManager cacheManager, TransactionTemplate transactionTemplate) {
    this.ao = ao;
    this.transactionTemplate = transactionTemplate;
    this.clusterWideJournal = createClusterWideJournal(cacheManager);
  }

  /**
   * Create cluster-wide journal where content events are enqueued before they get persisted
   */
  private Cache<Long, String> createClusterWideJournal(CacheManager cacheManager) {
    String cacheName = String.format("Archiving Plugin: Content %s Event Journal", StringUtils.capitalize(getEventName()));
    // The cache name comes from getEventName(), so each subclass gets its own journal. Entries
    // expire 30 minutes after write or access, so an event not persisted within that time is lost.
    return cacheManager.getCache(cacheName, null, new CacheSettingsBuilder()
            .expireAfterAccess(30, TimeUnit.MINUTES).expireAfterWrite(30, TimeUnit.MINUTES).replicateViaCopy().maxEntries(CONTENT_EVENT_JOURNAL_MAXSIZE).build());
  }

  /**
   * Capture journal without locks
   * @param flush true if journal should be flushed, false otherwise
   * @return deserialized journal events by content ids
   */
  private Map<Long, T> captureAndFlushJournal(boolean flush) {
    Map<Long, T> map = new HashMap<Long, T>();
    // A key can expire or be removed between getKeys() and get(), hence the null check. An entry
    // that fails to deserialize is logged and not removed, even when flushing, so it stays until
    // it expires. A flush removes only the value read, so an event journalled since then stays.
    for (Long key : clusterWideJournal.getKeys()) {
      String valueSerialized = clusterWideJournal.get(key);
      if (valueSerialized != null) {
        try {
          T value = fromSerializedFormat(valueSerialized);
          map.put(key, value);
          if (flush) {
            clusterWideJournal.remove(key, valueSerialized);
          }
        } catch (Throwable t) {
          getLogger().error(String.format("Failed to deserialize value <%s>", valueSerialized), t);
        }
      }
    }
    return map;
  }

  /**
   * @see #captureAndFlushJournal(boolean)
   */
  private Map<Long, T> captureJournal() {
    return captureAndFlushJournal(false);
  }

  /**
   * @see #captureAndFlushJournal(boolean)
   */
  private Map<Long, T> captureAndFlushJournal() {
    return captureAndFlushJournal(true);
  }

  /**
   * Enjournal content event, so that it would be persisted later
   * Journal always contain latest data
   */
  protected void enjournal(long contentEntityId, T contentEvent) {
    // A full journal drops the event instead of queueing it, even when the key is already present.
    // Below the limit, put() replaces any earlier event for the same id, so only the latest one
    // survives.
    if (clusterWideJournal.getKeys().size() < CONTENT_EVENT_JOURNAL_MAXSIZE) {
      clusterWideJournal.put(contentEntityId, contentEvent.serialize());
      getLogger().debug(String.format("%s on page #%d by <%s> enjournalled (%d %ss in journal)", StringUtils.capitalize(getEventName()), contentEntityId, contentEvent.getOriginatorName(), clusterWideJournal.getKeys().size(), getEventName()));
    } else {
      getLogger().warn(String.format("%s not enjournalled, as journal size reached the limit %d", StringUtils.capitalize(getEventName()), CONTENT_EVENT_JOURNAL_MAXSIZE));
    }
  }

  /**
   * Persists all content events in journal
   */
  public synchronized void persistContentEventJournal() {

    // Entries are removed from the journal before the transaction runs, so a failing transaction
    // does not put them back.
    final Map<Long, T> journal = captureAndFlushJournal();

    getLogger().debug(String.format("Persisting %d %ss in journal", journal.size(), getEventName()));

    // An empty journal skips the transaction.
    if (!journal.isEmpty()) {
      ao.executeInTransaction(new TransactionCallback<Void>() {
        @Override
        public Void doInTransaction() {
          persistContentEvents(journal);
          getLogger().debug(String.format("%d %ss remained in journal", clusterWideJournal.getKeys().size(), getEventName()));
          return null;
        }
      });
    }

    getLogger().debug(String.format("%s journal persisted", StringUtils.capitalize(getEventName())));
  }

  /**
   * Persists content event
   */
  public void persistContentEvent(long pageId, T event) {
    // Bypasses the journal and replaces every stored row for the page at once.
    persistContentEvents(ImmutableMap.of(pageId, event));
  }

  /**
   * Persists content event if no old content events exist for the page
   */
  public void persistContentEventIfNotExisting(final long pageId, final T event) {

    long start = System.currentTimeMillis();

    // Checks the existence of last page event in transactional context
    boolean actuallyPersisted = transactionTemplate.execute(new TransactionCallback<Boolean>() {
      @Override
      public Boolean doInTransaction() {
        // No date bound is used, so any stored event of any age counts as existing. The check and
        // the insert share one transaction.
        boolean isExisting = findLastEventsByPageIdsLow(Collections.singletonList(pageId), Option.<java.util.Date>none()).length > 0;
        if (!isExisting) {
          createRecordsForPages(ImmutableMap.of(pageId, event));
        }
        return !isExisting;
      }
    });

    getLogger().trace(String.format("New %s record %s in %d ms", getEventName(), actuallyPersisted ? "inserted" : "not re-inserted", System.currentTimeMillis() - start));
  }

  /**
   * Persists content events, replaces old event with latest data
   */
  private void persistContentEvents(final Map<Long, T> journal) {

    // Delete must come before create: both match on PAGE_ID, so the reverse order would remove the
    // new rows too. One transaction keeps the pair together.
    transactionTemplate.execute(new TransactionCallback<Object>() {
      @Override
      public Object doInTransaction() {

        // Deletes all old events to be replaced with latest journalled event
        deleteRecordsForPages(journal.keySet());

        // Persists latest events
        createRecordsForPages(journal);

        return null;
      }
    });
  }

  /**
   * Delete records of the pages, processing page ids in chunks
   */
  private void deleteRecordsForPages(Collection<Long> pageIds) {

    long start = System.currentTimeMillis();

    processPagesInChunks(pageIds, new ChunkProcessor() {
      @Override
      public void apply(Object[] pageIdArray, String placeholderCommaList) {
        // Removes every row of each page, whatever its date.
        ao.deleteWithSQL(getActiveObjectsClass(), String.format("PAGE_ID IN (%s)", placeholderCommaList), pageIdArray);
      }
    });

    getLogger().trace(String.format("%d old %s records deleted in %d ms", pageIds.size(), getEventName(), System.currentTimeMillis() - start));
  }

  /**
   * Create new records
   */
  private void createRecordsForPages(Map<Long, T> events) {

    long start = System.currentTimeMillis();

    for (Long pageId : events.keySet()) {

      T event = events.get(pageId);

      List<DBParam> params = createDbParams(pageId, event);
      ao.create(getActiveObjectsClass(), params.toArray(new DBParam[0]));
    }

    getLogger().trace(String.format("%d new %s records inserted in %d ms", events.keySet().size(), getEventName(), System.currentTimeMillis() - start));
  }

  /**
   * Returns a mutable list so that subclasses can append their own columns.
   */
  protected List<DBParam> createDbParams(Long pageId, T event) {
    return new LinkedList<DBParam>(Arrays.asList(
            new DBParam("PAGE_ID", pageId),
            new DBParam(getOriginatorNameDbField(), event.getOriginatorName()),
            new DBParam(getDateDbField(), event.getDate())
    ));
  }

  /**
   * Finds most recent content event for pages
   * @return last page events
   */
  public Map<Page, T> findLastEventsByPages(Set<Page> pages) {
    return findLastEventsByPagesMergedWithJournal(pages, Option.<Long>none());
  }

  /**
   * Finds most recent content event for pages that are at least as old as the provided age (so the result could also return no event)
   * @param minimumAge minimum age of the event in milliseconds
   * @return last page events
   */
  public Map<Page, T> findLastEventsByPages(Set<Page> pages, long minimumAge) {
    return findLastEventsByPagesMergedWithJournal(pages, Option.some(minimumAge));
  }

  /*
   * Merges data coming from the journal and the DB
   */
  private Map<Page, T> findLastEventsByPagesMergedWithJournal(Set<Page> pages, Option<Long> minimumAge) {

    // Calculate minimum date to filter out the too fresh events
    Option<java.util.Date> before = Option.some(new java.util.Date(System.currentTimeMillis() - minimumAge.getOrElse(0L)));

    Map<Page, T> persistedEventsByPages = findLastEventsByPages(pages, before);

    // Collapse db and journal events
    Map<Page, T> journalledEventsByPages = getJournalledEventsByPages(pages, before);
    // A journalled event replaces the stored one for the same page, since the journal holds newer
    // data.
    persistedEventsByPages.putAll(journalledEventsByPages);

    return persistedEventsByPages;
  }

  /**
   * Every requested page becomes a key, with null when it has no stored event. Empty input returns
   * an immutable empty map; the caller's putAll still works because the journal result is empty
   * too.
   */
  private Map<Page, T> findLastEventsByPages(Set<Page> pages, Option<java.util.Date> before) {

    if (pages.isEmpty()) {
      return Collections.emptyMap();
    }

    Map<Long, Page> pageIdentityMap = ModelUtils.getPageIdentityMap(pages);
    RawEntity<T>[] events = findLastEventsByPageIdsLow(pageIdentityMap.keySet(), before);

    Map<Page, T> lastEventsByPages = new HashMap<Page, T>(events.length);
    for (Page page : pages) {
      // Adds all pages to the page -> event map, with null for pages without an event
      lastEventsByPages.put(page, null);
    }

    for (RawEntity<T> event : events) {
      T eventModel = fromAo(event);
      long pageId = eventModel.getPageId();
      Page page = pageIdentityMap.get(pageId);
      // Assumes at most one row per page, which the delete-then-create persistence keeps.
      lastEventsByPages.put(page, eventModel);
    }

    return lastEventsByPages;
  }

  /**
   * Finds most recent journalled event for the pages
   * @param before date that events must not be later than (if defined)
   * @return most recent events
   */
  private Map<Page, T> getJournalledEventsByPages(Set<Page> pages, Option<java.util.Date> before) {

    if (pages.isEmpty()) {
      return Collections.emptyMap();
    }

    Map<Long, Page> pageIdentityMap = ModelUtils.getPageIdentityMap(pages);

    Map<Page, T> journalledEventsByPages = new HashMap<Page, T>();

    // Reads and deserializes the whole journal without flushing it, then keeps only the requested
    // pages.
    for (Map.Entry<Long, T> journalEntry : captureJournal().entrySet()) {
      Long pageId = journalEntry.getKey();

      Page page = pageIdentityMap.get(pageId);
      T event = journalEntry.getValue();
      // The journal keeps events dated exactly at the cutoff ("not after"). The database query
      // uses a strict "<" and leaves them out.
      if (page != null && (before.isEmpty() || !event.getDate().after(before.get()))) {
        journalledEventsByPages.put(page, event);
      }
    }

    return journalledEventsByPages;
  }

  /**
   * Find page events in the database (older than the provided date, if not empty)
   * @param pageIds ids of the pages
   * @param before (if defined)
   * @return events found
   */
  private RawEntity<T>[] findLastEventsByPageIdsLow(Collection<Long> pageIds, final Option<java.util.Date> before) {

    long start = System.currentTimeMillis();

    final List<RawEntity<T>> events = new ArrayList<RawEntity<T>>();

    processPagesInChunks(pageIds, new ChunkProcessor() {
      @Override
      public void apply(Object[] pageIdArray, String placeholderCommaList) {
        // The date is appended after the ids, so it binds to the last "?". Example: 3 ids give "?,
        // ?, ?" plus the date, 4 parameters in total.
        Query query = before.isDefined()
                ? Query.select("ID").where("PAGE_ID IN (" + placeholderCommaList + ") AND " + getDateDbField() + " < ?", ArrayUtils.add(pageIdArray, before.get()))
                : Query.select("ID").where("PAGE_ID IN (" + placeholderCommaList + ")", pageIdArray);
        events.addAll(Arrays.asList(ao.find(getActiveObjectsClass(), query)));
      }
    });

    getLogger().debug(String.format("%d %s records %s found for %d pages in %d ms", events.size(), getEventName(),
                                    before.isDefined() ? String.format("(before %s)", ISODateTimeFormat.date().print(before.get().getTime())) : "",
                                    pageIds.size(), System.currentTimeMillis() - start));

    return events.toArray(new RawEntity[0]);
  }

  /**
   * Iterates over chunks of page ids to keep the IN clause of the queries small
   */
  private void processPagesInChunks(Collection<Long> pageIds, ChunkProcessor callback) {

    final int PAGE_ID_CHUNK_SIZE = 900; // ensures < 1000 elements in IN clause

    // Example: 2000 ids give chunks of 900, 900 and 200. Empty input runs no query.
    Iterable<List<Long>> chunks = Iterables.partition(pageIds, PAGE_ID_CHUNK_SIZE);
    for (List<Long> pageIdsChunk : chunks) {
      Object[] pageIdArray = Iterables.toArray(pageIdsChunk, Object.class);
      // One "?" per id, in the same order as pageIdArray.
      String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(pageIdsChunk, Functions.constant("?")));
      callback.apply(pageIdArray, placeholderCommaList);
    }
  }

  //
  // Template methods
  //

  protected abstract String getEventName();

  protected abstract Class<? extends RawEntity> getActiveObjectsClass();

  protected abstract T fromAo(RawEntity rawEntity);

  /**
   * Must read back what ContentEvent.serialize() writes into the journal.
   */
  protected abstract T fromSerializedFormat(String serialized);

  protected abstract String getOriginatorNameDbField();

  /**
   * Inserted unescaped into SQL text, so it must be a plain column name.
   */
  protected abstract String getDateDbField();

  protected abstract Logger getLogger();

  //
  // Callback processing a chunk of page ids
  //

  private interface ChunkProcessor {
    void apply(Object[] pageIdArray, String placeholderCommaList);
  }

}
