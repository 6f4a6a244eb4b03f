/*
 * Records and queries when each space's content event index was last built, and starts a build by
 * handing a space to a new initializer visitor together with the two trackers. Each build is
 * stored as a row holding a space key and a date. A space counts as indexed once any such row
 * exists, and the newest row gives its last build date.
 */
package com.galbevel.confluence.plugin.archiving.service.eventindex;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.fugue.Option;
import com.galbevel.confluence.plugin.archiving.model.ContentEventIndexBuild;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentEventIndexBuildAo;
import com.galbevel.confluence.plugin.archiving.model.type.PageViewInitializationType;
import com.galbevel.confluence.plugin.archiving.service.eventindex.support.ContentEventIndexInitializerVisitor;
import com.galbevel.confluence.plugin.archiving.service.support.SpaceHelper;
import com.galbevel.confluence.plugin.archiving.service.task.progress.ProgressTracker;

import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class ContentEventIndexer {

  private ActiveObjects ao;
  private PageManager pageManager;
  private ContentUpdateTracker contentUpdateTracker;
  private ContentViewTracker contentViewTracker;
  private SpaceHelper spaceHelper;

  public ContentEventIndexer(ActiveObjects ao, PageManager pageManager, ContentUpdateTracker contentUpdateTracker, ContentViewTracker contentViewTracker,
                             SpaceHelper spaceHelper) {
    this.ao = ao;
    this.pageManager = pageManager;
    this.contentUpdateTracker = contentUpdateTracker;
    this.contentViewTracker = contentViewTracker;
    this.spaceHelper = spaceHelper;
  }

  /**
   * A new visitor is created on every call, so no visitor state carries over between spaces, and
   * the initialization type and date are passed through unchanged.
   */
  public void index(Space space, PageViewInitializationType pageViewInitializationType, Date pageViewInitialDate, ProgressTracker progressTracker) {
    ContentEventIndexInitializerVisitor visitor = new ContentEventIndexInitializerVisitor(pageManager, contentUpdateTracker, contentViewTracker, progressTracker);
    visitor.visit(space, pageViewInitializationType, pageViewInitialDate);
  }

  /**
   * Returns true when the helper's space list is empty and stops at the first indexed space, and
   * spaces outside that list are never checked.
   */
  public boolean isNoSpaceIndexed() {
    List<Space> spaces = spaceHelper.findNonBlacklistedGlobalFreshSpaces();
    for (Space space : spaces) {
      if (isIndexed(space)) {
        return false;
      }
    }
    return true;
  }

  public boolean isIndexed(Space space) {
    return getLastIndexBuildDate(space).isDefined();
  }

  public Option<java.util.Date> getLastIndexBuildDate(Space space) {
    Option<ContentEventIndexBuild> lastIndexBuild = getLastIndexBuild(space);
    return lastIndexBuild.isDefined() ? Option.some(lastIndexBuild.get().getDate()) : Option.<java.util.Date>none();
  }

  private Option<ContentEventIndexBuild> getLastIndexBuild(Space space) {
    // Sorting by DATE descending with limit 1 picks the newest build row for the key, so repeated
    // builds add rows and the latest one decides the date.
    Query query = Query.select().where("SPACE_KEY = ?", space.getKey()).order("DATE DESC").limit(1);
    ContentEventIndexBuildAo[] aos = ao.find(ContentEventIndexBuildAo.class, query);
    return aos.length > 0 ? Option.some(ContentEventIndexBuild.fromAo(aos[0])) : Option.<ContentEventIndexBuild>none();
  }

  public void saveIndexBuild(Space space) {
    // The build date is the current server time, and this row is what makes isIndexed return true
    // for the space from then on.
    DBParam[] params = {new DBParam("SPACE_KEY", space.getKey()), new DBParam("DATE", new Date())};
    ao.create(ContentEventIndexBuildAo.class, params);
  }

}
