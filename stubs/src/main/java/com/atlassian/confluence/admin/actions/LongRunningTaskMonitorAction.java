/*
 * Holds one task, fetched once through the injected task manager, and serves its name, status and
 * times, each null while no task is held; the other injected services are stored but never read
 * here.
 */
package com.atlassian.confluence.admin.actions;

import com.atlassian.confluence.api.service.datetime.DateFormatService;
import com.atlassian.confluence.content.ui.ContentUiSupport;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.internal.longrunning.LongRunningTaskManagerInternal;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.sal.api.timezone.TimeZoneManager;

/**
 * Stand-in of the host: the screen that watches one long-running task. It keeps the task in its own field
 * {@code task} and looks it up by {@code taskId} in the host's long-running task manager.
 */
public class LongRunningTaskMonitorAction extends ConfluenceActionSupport {

    private LongRunningTask task;
    private String taskId;

    private LongRunningTaskManagerInternal longRunningTaskManager;
    private BootstrapManager bootstrapManager;
    private LoginManager loginManager;
    private DateFormatService apiDateFormatService;
    private SystemInformationService systemInformationService;
    private LocaleManager localeManager;
    private FormatSettingsManager formatSettingsManager;
    private ContentUiSupport contentUiSupport;
    private TimeZoneManager timeZoneManager;

    public LongRunningTaskMonitorAction() {
    }

    /** Looks the task up (for the current user) when none is held yet; the answer is always success. */
    public String doTaskStatus() {
        if (task == null && taskId != null && !taskId.trim().isEmpty() && longRunningTaskManager != null) {
            task = longRunningTaskManager.getLongRunningTask(getAuthenticatedUser(), LongRunningTaskId.valueOf(taskId));
        }
        return SUCCESS;
    }

    public LongRunningTask getTask() {
        return task;
    }

    public String getTaskName() {
        return task != null ? task.getName() : null;
    }

    public String getCurrentStatus() {
        return task != null ? task.getCurrentStatus() : null;
    }

    public String getPrettyElapsedTime() {
        return task != null ? task.getPrettyElapsedTime() : null;
    }

    public String getPrettyTimeRemaining() {
        return task != null ? task.getPrettyTimeRemaining() : null;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setLongRunningTaskManager(LongRunningTaskManagerInternal longRunningTaskManager) {
        this.longRunningTaskManager = longRunningTaskManager;
    }

    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public void setLoginManager(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    public void setApiDateFormatService(DateFormatService apiDateFormatService) {
        this.apiDateFormatService = apiDateFormatService;
    }

    public void setSystemInformationService(SystemInformationService systemInformationService) {
        this.systemInformationService = systemInformationService;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
        this.formatSettingsManager = formatSettingsManager;
    }

    public void setContentUiSupport(ContentUiSupport contentUiSupport) {
        this.contentUiSupport = contentUiSupport;
    }

    public void setTimeZoneManager(TimeZoneManager timeZoneManager) {
        this.timeZoneManager = timeZoneManager;
    }
}
