/*
 * Launches the content event indexing task, either globally or for one space. Two request
 * parameters steer the task: the page view initialization type, which defaults to NONE, and an
 * optional initial date. Both are passed unchanged to the task manager in createTask. isPermitted
 * replaces the base check with the index-building permission for the chosen scope.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.galbevel.confluence.plugin.archiving.model.type.PageViewInitializationType;
import com.galbevel.confluence.plugin.archiving.service.task.ContentEventIndexerLongRunningTask;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractLongRunningArchivingTaskLauncherAction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StartContentEventIndexingAction extends AbstractLongRunningArchivingTaskLauncherAction<ContentEventIndexerLongRunningTask> {
    private PageViewInitializationType pageViewInitializationType = PageViewInitializationType.NONE;
    private Date pageViewInitialDate;

    @Override
    protected ContentEventIndexerLongRunningTask createTask() {
        return isGlobal() ? contentLifecycleLongRunningTaskManager.createGlobalContentEventIndexerLongRunningTask(
                pageViewInitializationType, pageViewInitialDate) :
                contentLifecycleLongRunningTaskManager.createSpaceScopedContentEventIndexerLongRunningTask(
                        space, pageViewInitializationType, pageViewInitialDate);
    }

    @Override
    public boolean isPermitted() {
        return (isGlobal() && contentLifecyclePermissionHelper.canBuildContentUpdateIndex()) ||
                (!isGlobal() && contentLifecyclePermissionHelper.canBuildContentUpdateIndex(space));
    }

    public void setPageViewInitializationType(String pageViewInitializationTypeString) {
        // Enum.valueOf needs the exact constant name. It throws IllegalArgumentException for any
        // other name, and NullPointerException for null.
        this.pageViewInitializationType = PageViewInitializationType.valueOf(pageViewInitializationTypeString);
    }

    public void setPageViewInitialDate(String pageViewInitialDateString) throws ParseException {
        // Accepts only the year-month-day pattern, giving midnight in the server's default time
        // zone. A null string clears the date, and an unparsable string throws ParseException.
        this.pageViewInitialDate = pageViewInitialDateString != null ? new SimpleDateFormat("yyyy-MM-dd").parse(pageViewInitialDateString) : null;
    }
}
