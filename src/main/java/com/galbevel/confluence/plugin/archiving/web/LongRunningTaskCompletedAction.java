/*
 * Handles a finished long-running task: it fetches the stored result for `taskId` and either
 * redirects the browser or forwards to a named web result. It returns "none" when no result
 * exists, after a redirect, or when a ClassCastException occurs anywhere in the lookup.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.fugue.Option;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskResultManager;
import com.galbevel.confluence.plugin.archiving.service.task.result.LongRunningTaskResult;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractArchivingAction;
import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;

import org.apache.log4j.Logger;

public class LongRunningTaskCompletedAction extends AbstractArchivingAction {

	private static final Logger log = Logger.getLogger(LongRunningTaskCompletedAction.class);

	private ContentLifecycleLongRunningTaskResultManager contentLifecycleLongRunningTaskResultManager;

	private String taskId;

	private LongRunningTaskResult result;

	public void setLongRunningTaskResultManager(
			ContentLifecycleLongRunningTaskResultManager contentLifecycleLongRunningTaskResultManager) {
		this.contentLifecycleLongRunningTaskResultManager = contentLifecycleLongRunningTaskResultManager;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public LongRunningTaskResult getResult() {
		return result;
	}

	public String execute() throws IOException {
		log.debug(String.format("Viewing task result for task <%s>", taskId));
		try {
			// Held in a field so the forwarded view can read it through getResult.
			result = this.contentLifecycleLongRunningTaskResultManager.getResult(taskId);
			if (result == null) {
				log.debug("No result found");
				return "none";
			}
			Option<String> redirectUrl = result.getResultRedirectUrl();
			if (redirectUrl.isDefined()) {
				// The base URL and the stored path are joined with no separator between them.
				String url = getBaseUrl() + redirectUrl.get();
				log.debug(String.format("Redirecting to <%s>", url));
				ServletActionContext.getResponse().sendRedirect(url);
				// "none" is returned after sendRedirect, because the response is already committed
				// to the redirect.
				return "none";
			} else {
				reloadArchiveSpace();
				// The result name comes from the stored task result, so the action's configuration
				// has to map that name.
				String action = result.getResultWebAction().get();
				log.debug(String.format("Forwarding to result <%s>", action));
				return action;
			}
		} catch (ClassCastException ex) {
			log.warn("Failed to get task result (was the app hot-deployed in the meanwhile?)", ex);
			return "none";
		}
	}
}
