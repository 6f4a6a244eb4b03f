/*
 * Answers permission questions for the user bound to the current thread through
 * AuthenticatedUserThreadLocal, so the checks only mean something on a thread where that user is
 * set. Confluence-wide actions reduce to the administrator check, and space actions reduce to the
 * ADMINISTER permission on the space. canAdministerSpace also requires membership of the trusted
 * group named in the plugin's global settings. canStopTask picks one of the two kinds of check by
 * the task's scope.
 */
package com.galbevel.confluence.plugin.archiving.service.support;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.galbevel.confluence.plugin.archiving.service.persistence.GlobalSettingsManager;
import com.galbevel.confluence.plugin.archiving.service.task.base.ArchivingLongRunningTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ContentLifecyclePermissionHelper
{
    private static Logger log = Logger.getLogger(ContentLifecyclePermissionHelper.class);

    private GlobalSettingsManager globalSettingsManager;
    private GroupManager groupManager;
    private PermissionManager permissionManager;

    public ContentLifecyclePermissionHelper(GlobalSettingsManager globalSettingsManager, GroupManager groupManager, PermissionManager permissionManager)
    {
        this.globalSettingsManager = globalSettingsManager;
        this.groupManager = groupManager;
        this.permissionManager = permissionManager;
    }

    public boolean canAdministerConfluence(ConfluenceUser user)
    {
        return permissionManager.isConfluenceAdministrator(user);
    }

    public boolean canAdministerConfluence()
    {
        return canAdministerConfluence(getAuthenticatedUser());
    }

    public boolean canBuildContentUpdateIndex()
    {
        return canAdministerConfluence();
    }

    public boolean canBuildContentUpdateIndex(Space space)
    {
        return canViewSpaceAdministration(space);
    }

    public boolean canManageGlobalConfigurations()
    {
        return canAdministerConfluence();
    }

    public boolean canViewSpaceAdministration(Space space)
    {
        ConfluenceUser user = getAuthenticatedUser();
        return permissionManager.hasPermission(user, Permission.ADMINISTER, space);
    }

    /**
     * Trusted users are specified in global configurations. If not specified, all users are considered trusted.
     */
    public boolean canAdministerSpace(Space space)
    {
        ConfluenceUser user = getAuthenticatedUser();
        Group trustedGroup = getTrustedGroup();
        try {
            // A null trusted group means no restriction, so membership is queried only when a
            // group was resolved. A failure while checking membership denies access rather than
            // granting it.
            boolean isTrusted = trustedGroup == null || groupManager.hasMembership(trustedGroup, user);
            return canViewSpaceAdministration(space) && isTrusted;
        }
        catch (EntityException ex) {
            log.error(String.format("Failed to check the membership of <%s> in trusted group <%s>", user.getName(), trustedGroup.getName()), ex);
            return false;
        }
    }

    public boolean canStopTask(ArchivingLongRunningTask task)
    {
        // Space-scoped tasks must carry a space, since get() is called on it directly.
        return (task.isSpaceScoped() ? canAdministerSpace(task.getSpace().get()) : canAdministerConfluence());
    }

    private ConfluenceUser getAuthenticatedUser()
    {
        return AuthenticatedUserThreadLocal.get();
    }

    /**
     * Resolves the configured trusted group name. A blank setting, a name with no matching group
     * and a lookup failure all give null, which canAdministerSpace treats as every user being
     * trusted. Only the last two cases are logged.
     */
    private Group getTrustedGroup()
    {
        String trustedGroup = globalSettingsManager.getGlobalSettings().getTrustedGroup();
        if (StringUtils.isBlank(trustedGroup)) {
            return null;
        }

        try {
            Group group = groupManager.getGroup(trustedGroup);
            if (group == null) {
                log.warn(String.format("Trusted group <%s> not found, ignoring it. Check your global settings.", trustedGroup));
            }

            return group;
        }
        catch (EntityException ex) {
            log.error(String.format("Failed to find trusted group <%s>", trustedGroup), ex);
            return null;
        }
    }
}
