/*
 * Tracks page views by journalling one view event per viewed content id, which the base tracker
 * later persists to the view table and merges into lookups. The overrides supply the view table,
 * its viewer and date columns, and the conversion from stored rows and serialized strings.
 */
package com.galbevel.confluence.plugin.archiving.service.eventindex;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.galbevel.confluence.plugin.archiving.model.ContentView;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentViewEventAo;

import java.util.Date;

import net.java.ao.RawEntity;

import org.apache.log4j.Logger;

public class ContentViewTracker extends AbstractContentEventTracker<ContentView> {

  private static Logger log = Logger.getLogger(ContentViewTracker.class);

  public ContentViewTracker(ActiveObjects ao, CacheManager cacheManager, TransactionTemplate transactionTemplate) {
    super(ao, cacheManager, transactionTemplate);
  }

  @Override
  protected String getEventName() {
    return "view";
  }

  @Override
  protected Class<? extends RawEntity> getActiveObjectsClass() {
    return ContentViewEventAo.class;
  }

  @Override
  protected ContentView fromAo(RawEntity rawEntity) {
    return ContentView.fromAo((ContentViewEventAo) rawEntity);
  }

  @Override
  protected ContentView fromSerializedFormat(String serialized) {
    return new ContentView(serialized);
  }

  @Override
  protected String getOriginatorNameDbField() {
    return "VIEWER_NAME";
  }

  @Override
  protected String getDateDbField() {
    // This column is compared with "< ?" when lookups are limited to events older than a given
    // age.
    return "VIEW_DATE";
  }

  /**
   * Enqueues view event for the page (does not include ancestors)
   * @param userName originator's username
   * @param ceo viewed ceo
   */
  public void onContentEvent(String userName, ContentEntityObject ceo) {

    Date currentDate = new Date();

    // A later view of the same content overwrites the journalled one, so only the most recent
    // viewer and time remain until the next persist.
    enjournal(ceo.getId(), ContentView.newGeneric(userName, currentDate));
  }

  @Override
  protected Logger getLogger() {
    return log;
  }

}
