/*
 * Launches the content quality analysis task, where isGlobal chooses between the global task and
 * one scoped to the current space. All permission and precondition checks are left to the launcher
 * base class.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.galbevel.confluence.plugin.archiving.service.task.ContentQualityAnalyzerLongRunningTask;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractLongRunningArchivingTaskLauncherAction;

public class StartContentQualityAnalysisAction extends AbstractLongRunningArchivingTaskLauncherAction<ContentQualityAnalyzerLongRunningTask> {
    @Override
    protected ContentQualityAnalyzerLongRunningTask createTask() {
        return isGlobal() ? contentLifecycleLongRunningTaskManager.createGlobalContentQualityAnalyzerLongRunningTask() :
                contentLifecycleLongRunningTaskManager.createSpaceScopedContentQualityAnalyzerLongRunningTask(space);
    }
}
