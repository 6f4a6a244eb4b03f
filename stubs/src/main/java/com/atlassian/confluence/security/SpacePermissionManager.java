package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import java.util.Map;

/**
 * Stand-in of the host: keeps the permissions given per space to users and groups, and answers them.
 */
public interface SpacePermissionManager {

    /** The users given that permission type in the space directly, keyed by user name. */
    Map<String, Long> getUsersForPermissionType(String permissionType, Space space);

    /** The groups given that permission type in the space, keyed by group name. */
    Map<String, Long> getGroupsForPermissionType(String permissionType, Space space);

    /** Removes every permission given in the space. */
    void removeAllPermissions(Space space);

    /** Stores a permission (its space, type and subject must be set). */
    void savePermission(SpacePermission permission);

    /** Whether the user (null for anonymous) holds that permission type in the space. */
    boolean hasPermission(String permissionType, Space space, User user);
}
