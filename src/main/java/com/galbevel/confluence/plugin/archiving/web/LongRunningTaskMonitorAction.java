/*
 * Struts action that finds a long-running task by its request-bound id through the content
 * lifecycle task manager and exposes its name, status and timing to the view. `execute` renders
 * the task or, when none matches, adds an error and returns `"notaskfound"`. `viewTaskStatus`
 * first asks the core task manager to start the task if it is queued, then re-reads it and answers
 * as XML. Both managers arrive through setters. The task getters read the `task` field, which only
 * those two entry points set.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskManager;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.springframework.util.ReflectionUtils;

/**
 * <p>
 * Monitors long-running tasks using {@link ContentLifecycleLongRunningTaskManager}
 * instead of the core's {@link LongRunningTaskManager}.
 * </p>
 */
public class LongRunningTaskMonitorAction extends AbstractSpaceAction
{

    /**
     * Source of every task lookup in this action, used by both `execute` and `viewTaskStatus`.
     */
    private ContentLifecycleLongRunningTaskManager contentLifecycleLongRunningTaskManager;
    /**
     * Used only to start a queued task in `viewTaskStatus`, never for lookups.
     */
    private LongRunningTaskManager longRunningTaskManager;

    private LongRunningTask task;
    /**
     * Bound from the request through `setTaskId`; both entry points read it.
     */
    private String taskId;

    /**
     * Only stored and returned; no other method here reads it.
     */
    private String archivingContext;

    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String execute()
    {

        // The result is kept in `task` so the view's getters can read it after this call.
        task = contentLifecycleLongRunningTaskManager.getTask(taskId);
        if (task == null)
        {
            // Clearing the id makes `getTaskId` return null to the `"notaskfound"` view.
            taskId = null;
            addActionError(getText("error.no.task"));
            return "notaskfound";
        }
        return INPUT;
    }

    @HtmlSafe
    public String getTaskName()
    {
        return task.getName();
    }

    @HtmlSafe
    public String getCurrentStatus()
    {
        return task.getCurrentStatus();
    }

    public LongRunningTask getTask()
    {
        return task;
    }

    public String getPrettyElapsedTime()
    {
        return getTask().getPrettyElapsedTime();
    }

    public String getPrettyTimeRemaining()
    {
        return getTask().getPrettyTimeRemaining();
    }

    @PermittedMethods(HttpMethod.GET)
    public String viewTaskStatus()
    {
        // A blank or null id skips the start step, but the lookup below still runs with it.
        if (StringUtils.isNotBlank(taskId))
        {
            try
            {
                // startIfQueued is looked up reflectively on the core task manager
                Method startIfQueuedMethod = ReflectionUtils.findMethod(longRunningTaskManager.getClass(), "startIfQueued", LongRunningTaskId.class);
                // Any failure, whether parsing the id or the reflective call, is rethrown below as
                // an unchecked exception, so no status is returned.
                startIfQueuedMethod.invoke(longRunningTaskManager, LongRunningTaskId.valueOf(taskId));
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        }
        // The lookup runs after the start attempt so the returned status reflects a task that has
        // just left the queue.
        task = contentLifecycleLongRunningTaskManager.getTask(taskId);
        ServletActionContext.getResponse().setContentType("text/xml");
        return SUCCESS;
    }

    public String getTaskId()
    {
        return taskId;
    }

    @StrutsParameter
    public void setTaskId(String taskId)
    {
        this.taskId = taskId;
    }

    public String getArchivingContext() {
        return archivingContext;
    }

    @StrutsParameter
    public void setArchivingContext(String archivingContext) {
        this.archivingContext = archivingContext;
    }

    public void setContentLifecycleLongRunningTaskManager(ContentLifecycleLongRunningTaskManager contentLifecycleLongRunningTaskManager)
    {
        this.contentLifecycleLongRunningTaskManager = contentLifecycleLongRunningTaskManager;
    }

    public void setLongRunningTaskManager(LongRunningTaskManager longRunningTaskManager)
    {
        this.longRunningTaskManager = longRunningTaskManager;
    }

    public boolean isPermitted() {
        // Tasks are watched, and queued ones started, only by those who may administer the space,
        // or the application when no space is given.
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER,
                getSpace() != null ? getSpace() : PermissionManager.TARGET_APPLICATION);
    }

}
