/*
 * Launches an archiving run, either across all spaces or for one space, as a long-running task
 * through the launcher base class. view loads the resolved archiving configuration for the space
 * key so the page can show it, and skips this in the global case. createTask chooses between the
 * global task and a space-scoped task from the task manager. getLaunchPreconditionErrors adds
 * archive-space checks after the base class checks. A space-scoped run needs permission to create
 * spaces when the archive space is missing, or administer permission on the archive space when it
 * exists.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.fugue.Option;
import com.atlassian.user.User;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.task.ContentArchivingLongRunningTask;
import com.galbevel.confluence.plugin.archiving.web.annotation.TrustedActionMethod;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractLongRunningArchivingTaskLauncherAction;

public class StartArchivingAction extends AbstractLongRunningArchivingTaskLauncherAction<ContentArchivingLongRunningTask> {
    private ContentArchivingConfigurationManager contentArchivingConfigurationManager;
    
    /**
     * Stays null in the global case; only view fills it.
     */
    private ContentArchivingConfiguration configuration;
    
    public void setContentArchivingConfigurationManager(ContentArchivingConfigurationManager contentArchivingConfigurationManager) {
        this.contentArchivingConfigurationManager = contentArchivingConfigurationManager;
    }

    public ContentArchivingConfiguration getConfiguration() {
        return configuration;
    }

    public String view() {
        if (!isGlobal()) {
            // Looks up the configuration for the space named by getKey; how it is resolved is left
            // to the manager.
            configuration = contentArchivingConfigurationManager.findResolvedConfiguration(getKey());
        }
        return SUCCESS;
    }

    /**
     * Overridden only to carry the TrustedActionMethod annotation; the launch itself is the base
     * class behaviour.
     */
    @TrustedActionMethod
    @Override
    public String execute() {
        return super.execute();
    }

    @Override
    protected ContentArchivingLongRunningTask createTask() {
        return isGlobal() ? contentLifecycleLongRunningTaskManager.createGlobalContentArchivingLongRunningTask() :
                contentLifecycleLongRunningTaskManager.createSpaceScopedContentArchivingLongRunningTask(space);
    }

    @Override
    protected Option<String> getLaunchPreconditionErrors() {
        // Base class errors take precedence: the first failing check is returned, and the
        // archive-space checks below never run.
        Option<String> errors = super.getLaunchPreconditionErrors();
        
        if (errors.isDefined()) {
            return errors;
        }

        if (isGlobal()) {
            // Global runs skip the archive-space permission checks entirely.
            return Option.none();
        }

        User user = getRemoteUser();

        // Refreshes archiveSpace so the checks below see whether the space exists now, not a value
        // loaded earlier in the request.
        reloadArchiveSpace();
        
        // A missing archive space will have to be created, so the user needs application-wide
        // permission to create spaces.
        if (archiveSpace == null) {
            boolean canCreateSpaces = permissionManager.hasCreatePermission(user, PermissionManager.TARGET_APPLICATION, Space.class);
            
            if (!canCreateSpaces) {
                return Option.some("The archive space does not exist yet, and you don't have the permission to create that.");
            }
        } else {
            boolean canAdministerArchiveSpace = permissionManager.hasPermission(user, Permission.ADMINISTER, archiveSpace);

            if (!canAdministerArchiveSpace) {
                return Option.some("You do not have the permission to administer the archive space.");
            }
        }
        
        return Option.none();
    }
}
