package com.atlassian.confluence.util.longrunning;

import javax.servlet.http.HttpServletRequest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.spring.container.ContainerManager;

/** Stand-in of the host: finds the long-running task a request asks about. */
public final class LongRunningTaskUtils {

    private LongRunningTaskUtils() {
    }

    /**
     * The task named by the "taskId" parameter of the current request, from the longRunningTaskManager
     * bean; null when there is no request, no such parameter or no such task.
     */
    public static LongRunningTask retrieveTask() {
        HttpServletRequest request = currentRequest();
        String taskId = request != null ? request.getParameter("taskId") : null;
        if (taskId == null || taskId.trim().isEmpty()) {
            return null;
        }
        Object manager = ContainerManager.getComponent("longRunningTaskManager");
        if (!(manager instanceof LongRunningTaskManager)) {
            return null;
        }
        return ((LongRunningTaskManager) manager).getLongRunningTask(AuthenticatedUserThreadLocal.get(), LongRunningTaskId.valueOf(taskId.trim()));
    }

    /** The request of the current action context, of either action framework. */
    private static HttpServletRequest currentRequest() {
        try {
            HttpServletRequest request = org.apache.struts2.ServletActionContext.getRequest();
            if (request != null) {
                return request;
            }
        } catch (RuntimeException e) {
            // no struts action context on this thread
        }
        try {
            return com.opensymphony.webwork.ServletActionContext.getRequest();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
