/*
 * Copies a Confluence space into a new archive space, and can later archive that copy. replicate
 * creates the target space using the source's description, checks that it got a real ID and key,
 * copies entity properties, saves it, and deletes the home page the new space came with. It then
 * replaces the target's permissions with the source's named read-type grants. The three
 * collaborators are injected through setters, and all must be set before replicate or hide is
 * called.
 */
package com.galbevel.confluence.plugin.archiving.service.strategy.replication;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SpaceReplicator {

    private SpaceManager spaceManager;

    private SpacePermissionManager spacePermissionManager;

    private PageReplicator pageReplicator;

    /**
     * Permission types treated as read access. Only grants whose type string is in this set are
     * copied, and anonymous or all-authenticated-users grants are dropped even when their type
     * matches.
     */
    private static Set<String> READ_PERMISSION_TYPES = ImmutableSet.of(
            "VIEWSPACE",
            "EXPORTSPACE",
            "SETSPACEPERMISSIONS"
    );

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setSpacePermissionManager(SpacePermissionManager spacePermissionManager) {
        this.spacePermissionManager = spacePermissionManager;
    }

    public void setPageReplicator(PageReplicator pageReplicator) {
        this.pageReplicator = pageReplicator;
    }

    public Space replicate(String spaceKey, String newSpaceKey, String newSpaceName) {
        Space space = spaceManager.getSpace(spaceKey);

        // The new space is created as whichever user AuthenticatedUserThreadLocal holds on this
        // thread, so a caller that switches users beforehand decides who creates it.
        Space newSpace = spaceManager.createSpace(newSpaceKey, newSpaceName, space.getDescription().getBodyAsString(), AuthenticatedUserThreadLocal.get());

        // Stops before anything is copied or saved if creation failed: a null result, an ID of
        // zero or below, or a blank key all end in IllegalStateException.
        if(newSpace == null || newSpace.getId() <= 0 || StringUtils.isBlank(newSpace.getKey())) {
            throw new IllegalStateException(String.format("Archive space created for <%s> is NULL or has zero ID or has blank key", spaceKey));
        }

        ReplicationUtils.copyConfluenceEntityObjectProperties(space, newSpace);

        spaceManager.saveSpace(newSpace);

        // createSpace may give the new space a home page of its own. It is removed so the target
        // holds only content replicated from the source.
        Page homePage = newSpace.getHomePage();
        if(homePage != null) {
            pageReplicator.silentlyRemove(homePage);
        }

        copyReadPermissions(space, newSpace);

        return newSpace;
    }

    public void hide(Space archiveSpace) {
        spaceManager.archiveSpace(archiveSpace);
    }

    private void copyReadPermissions(Space fromSpace, Space toSpace) {
        // Clearing first means the archive keeps only the filtered copies, not the grants
        // createSpace added plus the copies.
        spacePermissionManager.removeAllPermissions(toSpace);
        setPermissionsForSpace(toSpace, getCopiableReadPermissionsBySpace(fromSpace));
    }

    private Collection<SpacePermission> getCopiableReadPermissionsBySpace(Space fromSpace) {
        return Collections2.filter(fromSpace.getPermissions(), new Predicate<SpacePermission>() {
            @Override
            public boolean apply(SpacePermission spacePermission) {
                boolean isReadPermission = READ_PERMISSION_TYPES.contains(spacePermission.getType());
                // For example, a VIEWSPACE grant to a named group passes, while a VIEWSPACE grant
                // to anonymous users, or a grant of any type outside the set, is filtered out.
                return !spacePermission.isAnonymousPermission() && !spacePermission.isAuthenticatedUsersPermission() && isReadPermission;
            }
        });
    }

    private void setPermissionsForSpace(Space toSpace, Collection<SpacePermission> permissions) {
        for (SpacePermission permission : permissions) {
            // Each grant is rebuilt as a new SpacePermission bound to the target space, carrying
            // type, group and user subject, instead of reusing the object that belongs to the
            // source space.
            SpacePermission newPermission = new SpacePermission();
            newPermission.setSpace(toSpace);
            newPermission.setType(permission.getType());
            newPermission.setGroup(permission.getGroup());
            newPermission.setUserSubject(permission.getUserSubject());
            ReplicationUtils.copyConfluenceEntityObjectProperties(permission, newPermission);
            spacePermissionManager.savePermission(newPermission);
        }
    }
}
