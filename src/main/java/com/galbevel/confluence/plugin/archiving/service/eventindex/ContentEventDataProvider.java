/*
 * Answers page update and view queries by sending index-state checks to the indexer and event
 * lookups to the two trackers, and holds no state beyond those three references. Each lookup
 * merges persisted events with events still in the journal. The database path puts every requested
 * page in the result, with null where no event is found.
 */
package com.galbevel.confluence.plugin.archiving.service.eventindex;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.galbevel.confluence.plugin.archiving.model.ContentUpdate;
import com.galbevel.confluence.plugin.archiving.model.ContentView;

import java.util.Map;
import java.util.Set;

/**
 * Provides content event data queries
 */
public class ContentEventDataProvider {

  private ContentEventIndexer contentEventIndexer;
  private ContentUpdateTracker contentUpdateTracker;
  private ContentViewTracker contentViewTracker;

  public ContentEventDataProvider(ContentEventIndexer contentEventIndexer, ContentUpdateTracker contentUpdateTracker, ContentViewTracker contentViewTracker) {
    this.contentEventIndexer = contentEventIndexer;
    this.contentUpdateTracker = contentUpdateTracker;
    this.contentViewTracker = contentViewTracker;
  }

  public boolean isNoSpaceIndexed() {
    return contentEventIndexer.isNoSpaceIndexed();
  }

  public boolean isIndexed(Space space) {
    return contentEventIndexer.isIndexed(space);
  }

  public Map<Page, ContentUpdate> findPageUpdateEvents(Set<Page> pages) {
    return contentUpdateTracker.findLastEventsByPages(pages);
  }

  public Map<Page, ContentView> findPageViewEvents(Set<Page> pages) {
    return contentViewTracker.findLastEventsByPages(pages);
  }

  /**
   * minimumAge is in milliseconds, and only events dated before now minus minimumAge are kept, so
   * 60000 keeps events at least a minute old and a page may map to null.
   */
  public Map<Page, ContentUpdate> findPageUpdateEventsOlderThan(Set<Page> pages, long minimumAge) {
    return contentUpdateTracker.findLastEventsByPages(pages, minimumAge);
  }

  public Map<Page, ContentView> findPageViewEventsOlderThan(Set<Page> pages, long minimumAge) {
    return contentViewTracker.findLastEventsByPages(pages, minimumAge);
  }

}
