/*
 * After the work finishes, stores a redirect result under the task id that points to the
 * statistics page. A space-scoped task points to that space's statistics page, and any other task
 * points to the admin-wide statistics page. The constructor only forwards its dependencies to the
 * parent class.
 */
package com.galbevel.confluence.plugin.archiving.service.task.base;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.fugue.Option;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.galbevel.confluence.plugin.archiving.service.ContentArchivingManager;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleActorHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleStatusHelper;
import com.galbevel.confluence.plugin.archiving.service.support.PluginHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SpaceHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SqlHelper;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskManager;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskResultManager;
import com.galbevel.confluence.plugin.archiving.service.task.result.RedirectingLongRunningTaskResult;

import java.util.List;

/**
 * Base class for the tasks which perform some activity
 * and redirect to the statistics page.
 *
 */
public abstract class AbstractQualityStatsRelatedLongRunningTask extends AbstractSpaceOrientedLongRunningTask {

    public AbstractQualityStatsRelatedLongRunningTask(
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
    protected void afterExecution(List<Space> allSpacesProcessed) {
        // For a space-scoped task the key comes from the first processed space, so the list must
        // not be empty in that case. A space key DOC gives "archiving/statistics.action?key=DOC".
        String redirectUrl = isSpaceScoped() ? "archiving/statistics.action?key=" + allSpacesProcessed.get(0).getKey() : "admin/plugins/archiving/statistics.action";

        // Keyed by getTaskId, so the result can be found under the id set through setTaskId, and
        // under null if it was never set.
        contentLifecycleLongRunningTaskResultManager.putResult(getTaskId(), new RedirectingLongRunningTaskResult(redirectUrl));
    }
}
