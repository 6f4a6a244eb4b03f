/*
 * Stops all running archiving tasks and then sends the user back to the page they came from.
 * execute asks the task manager for the current task. If there is one and the permission helper
 * allows stopping it, execute logs the user's name and stops every task. It then redirects to the
 * Referer header when that points at this server, and otherwise returns a result name chosen by
 * global or space scope.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.fugue.Option;
import com.galbevel.confluence.plugin.archiving.service.task.base.ArchivingLongRunningTask;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractArchivingAction;
import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class StopLongRunningTasksAction extends AbstractArchivingAction {
    private static final Logger log = Logger.getLogger(StopLongRunningTasksAction.class);

    private static final String CONTENT_QUALITY_SPACE = "content-quality-space";
    private static final String CONTENT_QUALITY_GLOBAL = "content-quality-global";

    public String execute() throws IOException {
        Option<ArchivingLongRunningTask> task = contentLifecycleLongRunningTaskManager.getCurrentlyRunningTask();

        // The permission check uses the task returned by getCurrentlyRunningTask. When no task
        // runs, nothing is stopped, but the redirect below still happens.
        if (task.isDefined() && contentLifecyclePermissionHelper.canStopTask(task.get())) {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            log.info(String.format("User \"%s\" is stopping all currently running tasks", user.getName()));
            contentLifecycleLongRunningTaskManager.stopAllTasks();
        }

        HttpServletRequest request = ServletActionContext.getRequest();
        // Uses the HTTP header's own spelling, "referer"; servlet header lookup ignores case.
        String referrer = request.getHeader("referer");

        if (StringUtils.isNotBlank(referrer) && isSameHost(request, referrer)) {
            HttpServletResponse response = ServletActionContext.getResponse();
            response.sendRedirect(referrer);
            // NONE tells the framework the response has already been written, so no result view is
            // rendered.
            return NONE;
        }

        return isGlobal() ? CONTENT_QUALITY_GLOBAL : CONTENT_QUALITY_SPACE;
    }

    /**
     * Compares the referrer's host with the request's server name, ignoring case; ports are not
     * compared. A relative reference such as "/display/X" has neither host nor scheme, so it
     * counts as the same host. One with a scheme but no host, such as "mailto:x", does not count.
     * Unparsable text is rejected.
     */
    private static boolean isSameHost(HttpServletRequest request, String referrer) {
        try {
            URI uri = new URI(referrer);
            if (uri.getHost() == null) {
                return uri.getScheme() == null;
            }
            return uri.getHost().equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
