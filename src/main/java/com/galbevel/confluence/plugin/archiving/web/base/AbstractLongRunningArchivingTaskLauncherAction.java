/*
 * Launches a task built by the subclass and maps the outcome to a result name. A non-POST request
 * gives ERROR, and a failed launch check gives PRECONDITION_ERROR. CONFLICT covers both another
 * task already running and the manager declining to start. SUCCESS means the new task id is
 * available through getTaskId. Subclasses supply createTask and can add launch checks by
 * overriding getLaunchPreconditionErrors.
 */
package com.galbevel.confluence.plugin.archiving.web.base;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.fugue.Option;
import com.galbevel.confluence.plugin.archiving.service.task.base.AbstractArchivingLongRunningTask;
import com.galbevel.confluence.plugin.archiving.service.task.base.ArchivingLongRunningTask;
import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Action that launches a long-running archiving task.
 * It just passes the task to the long-running task manager and returns the task id.
 * It does not track the state of the task.
 */
public abstract class AbstractLongRunningArchivingTaskLauncherAction<T extends AbstractArchivingLongRunningTask> extends AbstractNonBlacklistedArchivingAction
{
    private static Logger log = Logger.getLogger(AbstractLongRunningArchivingTaskLauncherAction.class);

    /**
     * These extra result names are returned by execute alongside the standard ERROR and SUCCESS.
     */
    public static final String CONFLICT = "conflict";
    public static final String PRECONDITION_ERROR = "precondition-error";

    // External services
    protected PageManager pageManager;

    // Outputs
    private LongRunningTaskId taskId;

    public void setPageManager(PageManager pageManager)
    {
        this.pageManager = pageManager;
    }

    public String getTaskId()
    {
        // taskId is assigned only on the SUCCESS path of execute.
        return taskId.toString();
    }

    public String execute()
    {
        if (!isPost())
        {
            return ERROR;
        }
        // The task is built before any check, so its name is available for the conflict log, even
        // when the launch is then refused.
        T task = createTask();

        // Runs before getCurrentlyRunningTask, so the running-task check sees the manager's state
        // after finished tasks are untracked.
        contentLifecycleLongRunningTaskManager.untrackFinishedTasks();

        Option<String> preconditionError = getLaunchPreconditionErrors();
        if (preconditionError.isEmpty())
        {
            Option<ArchivingLongRunningTask> currentlyRunningTask = contentLifecycleLongRunningTaskManager.getCurrentlyRunningTask();
            if (currentlyRunningTask.isDefined())
            {
                log.warn(String.format("Failed to start the %s task as %s is already running", task.getName(), currentlyRunningTask.get().getName()));
                return CONFLICT;
            }
            else {
                taskId = contentLifecycleLongRunningTaskManager.startTask(task);
                // The manager can still decline to start the task. A null id is reported the same
                // way as a running-task conflict.
                if (taskId == null) {
                    return CONFLICT;
                }
                else {
                    return SUCCESS;
                }
            }
        }
        else
        {
            return PRECONDITION_ERROR;
        }
    }

    protected abstract T createTask();

    //-----------------------------------------------------------------------------------------------------------------

    public String getPreconditionError()
    {
        // Returns null when every launch check passes.
        return getLaunchPreconditionErrors().getOrNull();
    }

    protected Option<String> getLaunchPreconditionErrors()
    {
        // The default check only repeats isPermitted. Overrides can add further conditions and
        // should keep this one.
        if (!isPermitted())
        {
            return Option.some("You do not have enough permissions to start this task.");
        }

        return Option.none();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Helpers
    //-----------------------------------------------------------------------------------------------------------------

    private static boolean isPost()
    {
        HttpServletRequest currentRequest = ServletActionContext.getRequest();
        // The comparison is case-sensitive, so only the exact method name "POST" is accepted.
        return "POST".equals(currentRequest.getMethod());
    }
}
