/*
 * Reads and writes archiving event rows through ActiveObjects and converts them to and from the
 * ContentArchivingEvent model. Listing and counting share one private filter builder, so a page of
 * events and its total use the same event type, space and ID conditions. Listed events come back
 * by descending ID, and older pages are reached by passing an upper ID bound. A separate helper
 * groups events that are already loaded by date and then by space key.
 */
package com.galbevel.confluence.plugin.archiving.service.persistence;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.fugue.Option;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingEvent;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentArchivingEventAo;
import com.galbevel.confluence.plugin.archiving.model.type.ArchivingEventType;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Entity manager responsible for storing and retrieving content archiving events.
 */
public class ContentArchivingEventManager {

  private static Logger log = Logger.getLogger(ContentArchivingEventManager.class);

  private ActiveObjects ao;

  public ContentArchivingEventManager(final ActiveObjects ao) {
    this.ao = ao;
  }

  /**
   * Returns at most limit matching events, highest ID first; passing the lowest ID of the previous
   * page as beforeEventIdOption yields the next older page.
   */
  public List<ContentArchivingEvent> findEvents(final Set<ArchivingEventType> eventTypes,
      final Option<Space> spaceOption, final Option<Integer> beforeEventIdOption, final int limit) {

    final Query query = createEventsQuery(eventTypes, spaceOption, beforeEventIdOption).order("ID DESC").limit(limit);

    final List<ContentArchivingEvent> events = ContentArchivingEvent.fromAo(ao.find(ContentArchivingEventAo.class,
        query));
    log.trace(String.format("%d events found for space %s, types %s, before ID %s using limit %d", events.size(),
        spaceOption, eventTypes, beforeEventIdOption, limit));

    return events;
  }

  /**
   * Uses the same filter as findEvents but no ordering or limit, so the result is the total number
   * of matching rows, not the size of one page.
   */
  public int countEvents(final Set<ArchivingEventType> eventTypes, final Option<Space> spaceOption,
      final Option<Integer> beforeEventIdOption) {

    final Query query = createEventsQuery(eventTypes, spaceOption, beforeEventIdOption);

    final int count = ao.count(ContentArchivingEventAo.class, query);
    log.trace(String.format("%d events counted for space %s, types %s, before ID %s", count, spaceOption, eventTypes,
        beforeEventIdOption));

    return count;
  }

  /**
   * A missing row comes back from ao.get as null and is mapped to none.
   */
  public Option<ContentArchivingEvent> findEventById(final int id) {
    final ContentArchivingEventAo eventAo = ao.get(ContentArchivingEventAo.class, id);
    return (eventAo != null) ? Option.some(ContentArchivingEvent.fromAo(eventAo)) : Option.<ContentArchivingEvent> none();
  }

  /**
   * The single row with the highest ID for this space key and type counts as the latest event;
   * none if the space has no event of that type.
   */
  public Option<ContentArchivingEvent> getLatestEventOfType(final Space space, final ArchivingEventType eventType) {

    // @formatter:off
    final List<ContentArchivingEvent> events = ContentArchivingEvent
        .fromAo(ao.find(ContentArchivingEventAo.class,
            Query.select()
                .where(
                    "SPACE_KEY = ? AND EVENT_TYPE = ?", space.getKey(), eventType)
                .order("ID DESC")
                .limit(1)));
    // @formatter:on

    log.trace(String.format("%d events found for space <%s> and type %s", events.size(), space.getKey(), eventType));

    return !events.isEmpty() ? Option.some(ModelUtils.firstElement(events)) : Option.<ContentArchivingEvent> none();
  }

  /**
   * Inserts one new row from toParameterMap; the logged count is the listed page IDs plus the
   * remaining page count.
   */
  public void createEvent(final ContentArchivingEvent event) {
    log.debug(String.format("Creating event for <%s>: %s for %d+%d pages", event.getSpaceKey(), event.getType(), event
        .getPageIds().size(), event.getRemainingPageCount()));
    ao.create(ContentArchivingEventAo.class, toParameterMap(event));
  }

  public void createEvents(final Collection<ContentArchivingEvent> events) {
    for (ContentArchivingEvent event : events) {
      createEvent(event);
    }
  }

  /**
   * The outer map keeps dates in the order they first appear, and each inner LinkedListMultimap
   * keeps every event per space key in insertion order, duplicates included. Dates match by
   * Date.equals, so events one millisecond apart form separate groups. Example: (d1,A,e1),
   * (d2,B,e2), (d1,A,e3) give {d1: A->[e1,e3], d2: B->[e2]}.
   */
  public Map<Date, Multimap<String, ContentArchivingEvent>> groupEventsByDateAndSpaceKey(
      final Collection<ContentArchivingEvent> events) {

    final Map<Date, Multimap<String, ContentArchivingEvent>> datesToSpaceKeysToEvents = new LinkedHashMap<>();

    for (ContentArchivingEvent event : events) {
      final Date date = event.getDate();
      final String spaceKey = event.getSpaceKey();

      if (!datesToSpaceKeysToEvents.containsKey(date)) {
        datesToSpaceKeysToEvents.put(date, LinkedListMultimap.<String, ContentArchivingEvent> create());
      }

      Multimap<String, ContentArchivingEvent> spaceKeysToEvents = datesToSpaceKeysToEvents.get(date);
      spaceKeysToEvents.put(spaceKey, event);
    }

    return datesToSpaceKeysToEvents;
  }

  /**
   * Keys are the column names passed to ActiveObjects.create for ContentArchivingEventAo; the page
   * ID set is stored as one serialized value.
   */
  private static Map<String, Object> toParameterMap(final ContentArchivingEvent event) {
    final Map<String, Object> params = new HashMap<>();

    params.put("DATE", event.getDate());
    params.put("SPACE_KEY", event.getSpaceKey());
    params.put("EVENT_TYPE", event.getType());
    params.put("USER", event.getUser());
    params.put("PAGE_IDS", ModelUtils.serializeObjectSet(event.getPageIds()));
    params.put("REMAINING_PAGE_COUNT", event.getRemainingPageCount());

    return params;
  }

  /**
   * Builds the WHERE clause and the positional parameter list in the same order, joining each
   * present condition with AND. Example: types {A, B}, space X and before ID 100 give (EVENT_TYPE
   * = ? OR EVENT_TYPE = ?) AND SPACE_KEY = ? AND ID < ? with parameters [A, B, X, 100].
   */
  private static Query createEventsQuery(final Set<ArchivingEventType> eventTypes, final Option<Space> spaceOption,
      final Option<Integer> beforeEventIdOption) {

    String clause = "";
    final List<Object> params = new ArrayList<>();

    if (!eventTypes.isEmpty()) {
      // Build selection of event types: (EVENT_TYPE = ? OR EVENT_TYPE = ?)
      clause += "(EVENT_TYPE = ?" + StringUtils.repeat(" OR EVENT_TYPE = ?", eventTypes.size() - 1) + ")";
      params.addAll(eventTypes);
    }

    if (spaceOption.isDefined()) {
      // Filtering to one space only
      clause += (StringUtils.isNotBlank(clause) ? " AND " : "") + "SPACE_KEY = ?";
      params.add(spaceOption.get().getKey());
    }

    if (beforeEventIdOption.isDefined()) {
      // Fetching events before the given ID (needed for paging)
      clause += (StringUtils.isNotBlank(clause) ? " AND " : "") + "ID < ?";
      params.add(beforeEventIdOption.get());
    }

    final Query query = Query.select();
    // With no types, no space and no ID bound the clause stays empty and no where is set, so the
    // query matches every event.
    if (!params.isEmpty()) {
      query.where(clause, params.toArray());
    }

    return query;
  }
}
