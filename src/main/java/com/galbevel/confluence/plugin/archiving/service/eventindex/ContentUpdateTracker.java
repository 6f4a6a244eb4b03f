/*
 * Tracks content updates by journalling each change under the content id and, for pages, giving
 * every ancestor a child update as well. The base tracker later persists these to the database
 * through its shared journal logic. The overrides name the update table, its updater and date
 * columns and the serialized form, and add the update type to each stored row.
 */
package com.galbevel.confluence.plugin.archiving.service.eventindex;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.galbevel.confluence.plugin.archiving.model.ContentUpdate;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentUpdateEventAo;
import com.galbevel.confluence.plugin.archiving.model.type.PageUpdateEventType;

import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

import org.apache.log4j.Logger;

public class ContentUpdateTracker extends AbstractContentEventTracker<ContentUpdate> {

  private static Logger log = Logger.getLogger(ContentUpdateTracker.class);

  public ContentUpdateTracker(ActiveObjects ao, CacheManager cacheManager, TransactionTemplate transactionTemplate) {
    super(ao, cacheManager, transactionTemplate);
  }

  @Override
  protected String getEventName() {
    return "update";
  }

  @Override
  protected Class<? extends RawEntity> getActiveObjectsClass() {
    return ContentUpdateEventAo.class;
  }

  @Override
  protected ContentUpdate fromAo(RawEntity rawEntity) {
    return ContentUpdate.fromAo((ContentUpdateEventAo) rawEntity);
  }

  @Override
  protected ContentUpdate fromSerializedFormat(String serialized) {
    return new ContentUpdate(serialized);
  }

  @Override
  protected String getOriginatorNameDbField() {
    return "UPDATER_NAME";
  }

  @Override
  protected String getDateDbField() {
    return "UPDATE_DATE";
  }

  @Override
  protected List<DBParam> createDbParams(Long pageId, ContentUpdate event) {
    // The base list holds page id, updater name and date and is a LinkedList, so appending the
    // TYPE code here is allowed.
    List<DBParam> params = super.createDbParams(pageId, event);
    params.add(new DBParam("TYPE", event.getType().getCode()));
    return params;
  }

  /**
   * Enjournals update event for the content, and if it is a page, a child update event for each of its ancestors
   * @param userName originator's username
   * @param ceo updated ceo
   * @param updateEventType type of the update on the ceo
   */
  public void onContentEvent(String userName, ContentEntityObject ceo, PageUpdateEventType updateEventType) {

    // One date is taken so the page and all its ancestors are journalled with the same timestamp.
    Date currentDate = new Date();

    enjournal(ceo.getId(), ContentUpdate.newGeneric(userName, currentDate, updateEventType));

    if (ceo instanceof Page) {
      Page currentPage = (Page) ceo;
      // Propagate the update to all the ancestors as child update
      for (Page page : currentPage.getAncestors()) {
        // Each ancestor gets its own journal entry keyed by its id, which replaces any earlier
        // entry for that id. Each call checks the journal size limit separately, so near the limit
        // some ancestors may be dropped with a warning.
        enjournal(page.getId(), ContentUpdate.newGeneric(userName, currentDate, PageUpdateEventType.CHILD_UPDATED));
      }
    }
  }

  @Override
  protected Logger getLogger() {
    return log;
  }

}
