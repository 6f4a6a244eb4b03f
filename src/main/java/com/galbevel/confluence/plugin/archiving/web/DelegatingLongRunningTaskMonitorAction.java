/*
 * Action for a task-progress page that forwards its getters to the delegate monitor action. It
 * also forwards the services injected through the setters at the bottom. Every entry point,
 * whether isPermitted, execute or doTaskStatus, copies the inherited services onto the delegate
 * before using it. The task is looked up in the app's own task manager when a task id is given,
 * and otherwise through LongRunningTaskUtils. It is then written into the delegate, so
 * getTaskName, getCurrentStatus and the time getters report on that task.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.confluence.admin.actions.LongRunningTaskMonitorAction;
import com.atlassian.confluence.api.service.datetime.DateFormatService;
import com.atlassian.confluence.content.ui.ContentUiSupport;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.internal.longrunning.LongRunningTaskManagerInternal;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.util.longrunning.LongRunningTaskUtils;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractNonBlacklistedArchivingAction;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

/**
 * Delegates to Confluence's <code>LongRunningTaskMonitorAction</code>, so that
 * tasks held by the app's own task manager can be monitored as well.
 */
public class DelegatingLongRunningTaskMonitorAction extends AbstractNonBlacklistedArchivingAction {

	/**
	 * The delegate is created here, not by the container, so its dependencies are handed over by
	 * passServicesToDelegate() and by the autowire setters below.
	 */
	private LongRunningTaskMonitorAction action = new LongRunningTaskMonitorAction();

	/**
	 * A local copy is kept because execute uses it to choose where the task is looked up, and
	 * doTaskStatus uses it for its fallback lookup.
	 */
	private String taskId;

	private String archivingContext;

	/**
	 * Passes on what these fields hold once injected; called before the delegate is used.
	 */
	private void passServicesToDelegate() {
		this.action.setSettingsManager(this.settingsManager);
		this.action.setEventManager(this.eventManager);
		this.action.setSpacePermissionManager(this.spacePermissionManager);
		this.action.setPermissionManager(this.permissionManager);
		this.action.setWebInterfaceManager(this.webInterfaceManager);
		this.action.setLabelManager(this.labelManager);
		this.action.setLanguageManager(this.languageManager);
		this.action.setUserAccessor(this.userAccessor);
		this.action.setI18NBeanFactory(this.i18NBeanFactory);
		this.action.setMessageHolder(this.messageHolder);
		this.action.setPluginAccessor(this.pluginAccessor);
	}

	public void setTaskId(String taskId) {
		// Stored on both objects so that getTaskId, which reads the delegate, and the lookups here
		// agree.
		this.action.setTaskId(taskId);
		this.taskId = taskId;
	}

	/**
	 * The archiving permissions of this action's scope, as for the screens that start tasks, and
	 * the delegate's own.
	 */
	@Override
	public boolean isPermitted() {
		passServicesToDelegate();
		// Because of the short-circuit, the delegate's check runs only when this action's own
		// permission check passes.
		return super.isPermitted() && this.action.isPermitted();
	}

	@Override
	public String execute() throws Exception {
		passServicesToDelegate();
		// A null, empty or whitespace-only id falls back to LongRunningTaskUtils.retrieveTask()
		// instead of the app's manager.
		LongRunningTask task = StringUtils.isNotBlank(taskId) ? this.contentLifecycleLongRunningTaskManager
				.getTask(taskId) : LongRunningTaskUtils.retrieveTask();
		// The task is written into the delegate before the null check, so the delegate holds null
		// too when nothing was found.
		updateActionState(task);
		if (task == null) {
			this.addActionError(this.getText("error.no.task"));
			// "notaskfound" is a separate result name, shown together with the action error.
			return "notaskfound";
		} else {
			return INPUT;
		}
	}

	/**
	 * Sets the delegate's private "task" field via reflection.
	 */
	private void updateActionState(LongRunningTask task) {
		try {
			// getDeclaredField looks only at the delegate's exact class, which here is always
			// LongRunningTaskMonitorAction because it is built with new. A missing field throws
			// NoSuchFieldException, which is rethrown unchecked.
			Field taskField = this.action.getClass().getDeclaredField("task");
			taskField.setAccessible(true);
			taskField.set(this.action, task);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@HtmlSafe
	public String getTaskName() {
		// @HtmlSafe marks the returned value as markup that Confluence's Velocity rendering does
		// not escape; getCurrentStatus is marked the same way.
		return this.action.getTaskName();
	}

	@HtmlSafe
	public String getCurrentStatus() {
		return this.action.getCurrentStatus();
	}

	public LongRunningTask getTask() {
		return this.action.getTask();
	}

	public String getPrettyElapsedTime() {
		return this.action.getPrettyElapsedTime();
	}

	public String getPrettyTimeRemaining() {
		return this.action.getPrettyTimeRemaining();
	}

	public String doTaskStatus() {
		passServicesToDelegate();
		// The delegate does its own lookup first. Only when it ends up with no task is the app's
		// manager asked by taskId, and that task is stored in the delegate. The delegate's result
		// name is returned unchanged either way.
		String result = this.action.doTaskStatus();
		if (getTask() == null) {
			LongRunningTask task = this.contentLifecycleLongRunningTaskManager.getTask(taskId);
			this.updateActionState(task);
		}
		return result;
	}

	public String getTaskId() {
		return this.action.getTaskId();
	}

	// Autowire methods

	public void setLongRunningTaskManager(LongRunningTaskManagerInternal longRunningTaskManager) {
		// These autowire setters hand each service straight to the delegate and keep no copy here.
		this.action.setLongRunningTaskManager(longRunningTaskManager);
	}

	public void setBootstrapManager(BootstrapManager bootstrapManager) {
		this.action.setBootstrapManager(bootstrapManager);
	}

	public void setLoginManager(LoginManager loginManager) {
		this.action.setLoginManager(loginManager);
	}

	public void setDateFormatService(DateFormatService dateFormatService) {
		// The method names differ here: the service goes to the delegate's
		// setApiDateFormatService.
		this.action.setApiDateFormatService(dateFormatService);
	}

	public void setSystemInformationService(SystemInformationService systemInformationService) {
		this.action.setSystemInformationService(systemInformationService);
	}

	public void setLocaleManager(LocaleManager localeManager) {
		this.action.setLocaleManager(localeManager);
	}

	public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
		this.action.setFormatSettingsManager(formatSettingsManager);
	}

	public void setContentUiSupport(ContentUiSupport contentUiSupport) {
		this.action.setContentUiSupport(contentUiSupport);
	}

	public void setTimeZoneManager(TimeZoneManager timeZoneManager) {
		this.action.setTimeZoneManager(timeZoneManager);
	}

	public String getArchivingContext() {
		return archivingContext;
	}

	public void setArchivingContext(String archivingContext) {
		// Only stored and returned by the getter above; nothing in this class reads it.
		this.archivingContext = archivingContext;
	}
}
