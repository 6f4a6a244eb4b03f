package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.standin.HostUser;
import com.atlassian.confluence.standin.UserStore;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host: the permission checks of the application. Rules:
 * <ul>
 * <li>Confluence administrators (active members of confluence-administrators) may do everything.</li>
 * <li>Unknown or deactivated users may do nothing; anonymous users (null) only what anonymous space
 * permissions give.</li>
 * <li>{@link PermissionManager#TARGET_APPLICATION}: VIEW and EDIT for any logged-in user, ADMINISTER for
 * administrators only.</li>
 * <li>A space: VIEW needs VIEWSPACE, EDIT needs EDITSPACE, ADMINISTER needs SETSPACEPERMISSIONS, as the
 * {@link SpacePermissionManager} answers them (the space's creator holds them all).</li>
 * <li>Content of a space (a page): the same, in the content's space; and the user must pass the view
 * restrictions of the content and of its ancestor pages (and for EDIT its edit restrictions).</li>
 * <li>Creating: in the application (e.g. a Space) administrators only; in a space, EDITSPACE there; under
 * content, EDITSPACE in its space and VIEW on the content.</li>
 * </ul>
 */
public class DefaultPermissionManager implements PermissionManager {

    private final UserStore userStore;
    private final SpacePermissionManager spacePermissionManager;

    public DefaultPermissionManager(UserStore userStore, SpacePermissionManager spacePermissionManager) {
        this.userStore = userStore;
        this.spacePermissionManager = spacePermissionManager;
    }

    @Override
    public boolean isConfluenceAdministrator(User user) {
        return userStore.isAdministrator(user);
    }

    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        if (permission == null || target == null || !isKnownActiveOrAnonymous(user)) {
            return false;
        }
        if (isConfluenceAdministrator(user)) {
            return true;
        }
        if (target == TARGET_APPLICATION) {
            return permission != Permission.ADMINISTER && user != null;
        }
        if (target instanceof Space) {
            return spacePermissionManager.hasPermission(spacePermissionType(permission), (Space) target, user);
        }
        if (target instanceof SpaceContentEntityObject) {
            SpaceContentEntityObject content = (SpaceContentEntityObject) target;
            Space space = content.getSpace();
            if (!spacePermissionManager.hasPermission(spacePermissionType(permission), space, user)) {
                return false;
            }
            if (permission == Permission.ADMINISTER) {
                return true;
            }
            if (!passesRestrictions(user, ContentPermission.VIEW_PERMISSION, withAncestors(content))) {
                return false;
            }
            return permission != Permission.EDIT
                    || passesRestrictions(user, ContentPermission.EDIT_PERMISSION, List.of(content));
        }
        return false;
    }

    @Override
    public boolean hasCreatePermission(User user, Object container, Class<?> typeToCreate) {
        if (container == null || !isKnownActiveOrAnonymous(user)) {
            return false;
        }
        if (isConfluenceAdministrator(user)) {
            return true;
        }
        if (container == TARGET_APPLICATION) {
            return false;
        }
        if (container instanceof Space) {
            return spacePermissionManager.hasPermission(SpacePermission.CREATEEDIT_PAGE_PERMISSION, (Space) container, user);
        }
        if (container instanceof SpaceContentEntityObject) {
            SpaceContentEntityObject content = (SpaceContentEntityObject) container;
            return spacePermissionManager.hasPermission(SpacePermission.CREATEEDIT_PAGE_PERMISSION, content.getSpace(), user)
                    && hasPermission(user, Permission.VIEW, content);
        }
        return false;
    }

    /** Null (anonymous) or a stored, active user. */
    private boolean isKnownActiveOrAnonymous(User user) {
        if (user == null) {
            return true;
        }
        HostUser stored = userStore.getUser(user.getName());
        return stored != null && stored.isActive();
    }

    private static String spacePermissionType(Permission permission) {
        if (permission == Permission.VIEW) {
            return SpacePermission.VIEWSPACE_PERMISSION;
        } else if (permission == Permission.EDIT) {
            return SpacePermission.CREATEEDIT_PAGE_PERMISSION;
        } else if (permission == Permission.ADMINISTER) {
            return SpacePermission.ADMINISTER_SPACE_PERMISSION;
        }
        throw new IllegalArgumentException("Unknown permission: " + permission);
    }

    private static List<ContentEntityObject> withAncestors(SpaceContentEntityObject content) {
        List<ContentEntityObject> chain = new ArrayList<>();
        chain.add(content);
        if (content instanceof Page) {
            chain.addAll(((Page) content).getAncestors());
        }
        return chain;
    }

    /** True when every content of the list either has no restriction of the type or names the user. */
    private boolean passesRestrictions(User user, String type, List<? extends ContentEntityObject> contents) {
        for (ContentEntityObject content : contents) {
            ContentPermissionSet restrictions = content.getContentPermissionSet(type);
            if (restrictions != null && !isNamedIn(user, restrictions)) {
                return false;
            }
        }
        return true;
    }

    private boolean isNamedIn(User user, ContentPermissionSet restrictions) {
        if (user == null) {
            return false;
        }
        boolean any = false;
        for (ContentPermission restriction : restrictions) {
            any = true;
            if (restriction.isUserPermission() && restriction.getUserSubject().getName().equalsIgnoreCase(user.getName())) {
                return true;
            }
            if (restriction.getGroupName() != null && userStore.hasMembership(restriction.getGroupName(), user.getName())) {
                return true;
            }
        }
        return !any;
    }
}
