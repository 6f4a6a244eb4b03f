package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.standin.HostUser;
import com.atlassian.confluence.standin.UserStore;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host: space permissions, kept in each space's own permission list
 * ({@link Space#getPermissions()}), and answered with these rules: Confluence administrators (members of
 * confluence-administrators) and the space's creator hold every permission in the space; holders of
 * SETSPACEPERMISSIONS hold every permission in it; otherwise the permission type must be given to the
 * user, to a group of the user, to all logged-in users (when logged in) or to anonymous users.
 * Deactivated or unknown users hold nothing.
 */
public class DefaultSpacePermissionManager implements SpacePermissionManager {

    private static final Logger log = Logger.getLogger(DefaultSpacePermissionManager.class);

    private final UserStore userStore;
    private final AtomicLong lastId = new AtomicLong();

    public DefaultSpacePermissionManager(UserStore userStore) {
        this.userStore = userStore;
    }

    /**
     * The users given the type in the space by a user permission, keyed by name (value: the permission's
     * id), plus the space's creator, who holds every permission of the space (value 0).
     */
    @Override
    public Map<String, Long> getUsersForPermissionType(String permissionType, Space space) {
        Map<String, Long> users = new LinkedHashMap<>();
        if (space == null) {
            return users;
        }
        ConfluenceUser creator = space.getCreator();
        if (creator != null) {
            users.put(creator.getName(), 0L);
        }
        for (SpacePermission permission : permissionsOf(space)) {
            if (permission.isUserPermission() && permissionType.equals(permission.getType())) {
                users.putIfAbsent(permission.getUserSubject().getName(), permission.getId());
            }
        }
        return users;
    }

    /** The groups given the type in the space, keyed by name (value: the permission's id). */
    @Override
    public Map<String, Long> getGroupsForPermissionType(String permissionType, Space space) {
        Map<String, Long> groups = new LinkedHashMap<>();
        if (space == null) {
            return groups;
        }
        for (SpacePermission permission : permissionsOf(space)) {
            if (permission.isGroupPermission() && permissionType.equals(permission.getType())) {
                groups.putIfAbsent(permission.getGroup(), permission.getId());
            }
        }
        return groups;
    }

    @Override
    public void removeAllPermissions(Space space) {
        if (space == null) {
            return;
        }
        for (SpacePermission permission : permissionsOf(space)) {
            space.removePermission(permission);
        }
        log.debug("Removed all permissions of space " + space.getKey());
    }

    /**
     * Stores the permission in its space, giving it an id; a permission of the same type and subject
     * already given in the space is not given twice.
     */
    @Override
    public void savePermission(SpacePermission permission) {
        Space space = permission.getSpace();
        if (space == null || permission.getType() == null) {
            throw new IllegalArgumentException("A space permission needs a space and a type: " + permission);
        }
        for (SpacePermission existing : permissionsOf(space)) {
            if (existing == permission || existing.isSameGrantAs(permission)) {
                return;
            }
        }
        if (permission.getId() == 0) {
            permission.setId(lastId.incrementAndGet());
        }
        space.addPermission(permission);
        log.debug("Saved permission " + permission);
    }

    @Override
    public boolean hasPermission(String permissionType, Space space, User user) {
        if (space == null || permissionType == null) {
            return false;
        }
        HostUser stored = null;
        if (user != null) {
            stored = userStore.getUser(user.getName());
            if (stored == null || !stored.isActive()) {
                return false;
            }
            if (userStore.isAdministrator(stored)) {
                return true;
            }
            ConfluenceUser creator = space.getCreator();
            if (creator != null && creator.getName().equalsIgnoreCase(stored.getName())) {
                return true;
            }
        }
        for (SpacePermission permission : permissionsOf(space)) {
            boolean typeMatches = permissionType.equals(permission.getType())
                    || SpacePermission.ADMINISTER_SPACE_PERMISSION.equals(permission.getType());
            if (typeMatches && isHeldBy(permission, stored)) {
                return true;
            }
        }
        return false;
    }

    private boolean isHeldBy(SpacePermission permission, HostUser user) {
        if (permission.isUserPermission()) {
            return user != null && permission.getUserSubject().getName().equalsIgnoreCase(user.getName());
        }
        if (permission.isGroupPermission()) {
            return user != null && userStore.hasMembership(permission.getGroup(), user.getName());
        }
        if (permission.isAuthenticatedUsersPermission()) {
            return user != null;
        }
        return permission.isAnonymousPermission();
    }

    /** A copy of the space's permissions, taken under the lock the space guards its list with. */
    private static List<SpacePermission> permissionsOf(Space space) {
        List<SpacePermission> permissions = space.getPermissions();
        synchronized (permissions) {
            return new ArrayList<>(permissions);
        }
    }
}
