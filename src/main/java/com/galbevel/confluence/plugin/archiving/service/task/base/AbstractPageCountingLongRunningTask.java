/*
 * Splits execute into three steps: load the spaces to work on inside a transaction, count their
 * pages with SQL, then pass both to executeInternal so subclasses know the total before they
 * start. A space-scoped task uses only its own space. A global task uses the non-blacklisted fresh
 * spaces that SpaceHelper finds.
 */
package com.galbevel.confluence.plugin.archiving.service.task.base;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.fugue.Option;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.galbevel.confluence.plugin.archiving.service.ContentArchivingManager;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleActorHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleStatusHelper;
import com.galbevel.confluence.plugin.archiving.service.support.PluginHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SpaceHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SqlHelper;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskManager;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskResultManager;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Tasks which use the concept of the number of pages to be processed (displayed to the user in terms like "Found NNN pages")
 * so that this information became available upfront.
 *
 */
public abstract class AbstractPageCountingLongRunningTask extends AbstractArchivingLongRunningTask {

    private static Logger log = Logger.getLogger(AbstractPageCountingLongRunningTask.class);

    public AbstractPageCountingLongRunningTask(
            PageManager pageManager,
            SpaceManager spaceManager,
            TransactionTemplate transactionTemplate,
            ContentLifecycleLongRunningTaskManager contentLifecycleLongRunningTaskManager,
            ContentArchivingManager contentArchivingManager,
            ContentLifecycleActorHelper contentLifecycleActorHelper,
            ContentLifecycleStatusHelper contentLifecycleStatusHelper,
            ContentLifecycleLongRunningTaskResultManager contentLifecycleLongRunningTaskResultManager,
            PluginHelper pluginHelper,
            SpaceHelper spaceHelper,
            SqlHelper sqlHelper,
            Option<Space> space,
            String nodeName) {

        super(
                pageManager,
                spaceManager,
                transactionTemplate,
                contentLifecycleLongRunningTaskManager,
                contentArchivingManager,
                contentLifecycleActorHelper,
                contentLifecycleStatusHelper,
                contentLifecycleLongRunningTaskResultManager,
                pluginHelper,
                spaceHelper,
                sqlHelper,
                space,
                nodeName
        );
    }

    @Override
    protected void execute() {
        // Only the space lookup runs inside the transaction; the page counts below are run
        // afterwards through sqlHelper.
        List<Space> spaces = transactionTemplate.execute(new TransactionCallback<List<Space>>() {
            @Override
            public List<Space> doInTransaction() {
                return getSpacesToExecuteOn();
            }
        });
        // Sums the per-space counts: spaces with 40 and 60 pages give 100. An empty list gives 0,
        // and executeInternal is still called.
        int totalNumberOfPages = countPages(spaces);

        executeInternal(spaces, totalNumberOfPages);
    }

    protected List<Space> getSpacesToExecuteOn() {
        // Overridable, so a subclass can narrow or widen the set of spaces without changing
        // execute.
        return isSpaceScoped() ? Collections.singletonList(space.get()) : spaceHelper.findNonBlacklistedGlobalFreshSpaces();
    }

    private int countPages(List<Space> spaces) {
        log.trace(String.format("Counting pages in %d spaces", spaces.size()));

        int pages = 0;

        for (Space spaceToCount : spaces) {
            pages += countPages(spaceToCount);
        }

        log.trace(String.format("Found %d pages in %d spaces", pages, spaces.size()));

        return pages;
    }

    /**
     * Counts rows of type PAGE with status current in this space whose PREVVER is NULL. The
     * numeric space id is concatenated straight into the SQL, and subclasses may override the
     * count for each space.
     */
    protected int countPages(Space space) {
        String query = "SELECT COUNT(*) FROM CONTENT WHERE CONTENTTYPE='PAGE' AND CONTENT_STATUS='current' AND SPACEID=" + space.getId() + " AND PREVVER IS NULL";

        return sqlHelper.executeCountQuery(query);
    }

    /**
     * Receives the same space list that was counted, together with the total from countPages.
     */
    protected abstract void executeInternal(List<Space> spaces, int totalNumberOfPages);
}
