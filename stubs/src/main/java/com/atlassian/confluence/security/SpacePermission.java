package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

/**
 * Stand-in of the host: one permission given in a space: its type (VIEWSPACE, EDITSPACE, ...) and its
 * subject, a user, a group, all logged-in users, or (with none of these) anonymous users.
 */
public class SpacePermission extends ConfluenceEntityObject {

    public static final String VIEWSPACE_PERMISSION = "VIEWSPACE";
    /** Create and edit pages in the space. */
    public static final String CREATEEDIT_PAGE_PERMISSION = "EDITSPACE";
    /** Administer the space (its holders have every permission in it). */
    public static final String ADMINISTER_SPACE_PERMISSION = "SETSPACEPERMISSIONS";

    private Space space;
    private String type;
    private String group;
    private ConfluenceUser userSubject;
    private boolean authenticatedUsersPermission;

    public SpacePermission() {
    }

    /** A permission of the type in the space for one user. */
    public static SpacePermission createUserSpacePermission(String type, Space space, ConfluenceUser user) {
        SpacePermission permission = of(type, space);
        permission.setUserSubject(user);
        return permission;
    }

    private static SpacePermission of(String type, Space space) {
        SpacePermission permission = new SpacePermission();
        permission.setType(type);
        permission.setSpace(space);
        return permission;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The group name, or null when not a group permission. */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public ConfluenceUser getUserSubject() {
        return userSubject;
    }

    public void setUserSubject(ConfluenceUser userSubject) {
        this.userSubject = userSubject;
    }

    public boolean isUserPermission() {
        return userSubject != null;
    }

    public boolean isGroupPermission() {
        return group != null;
    }

    /** Given to every logged-in user. */
    public boolean isAuthenticatedUsersPermission() {
        return authenticatedUsersPermission && !isUserPermission() && !isGroupPermission();
    }

    /** Given to anyone, logged in or not: no user, no group, not for logged-in users only. */
    public boolean isAnonymousPermission() {
        return !isUserPermission() && !isGroupPermission() && !authenticatedUsersPermission;
    }

    /** Same type and same subject (the space is not compared). */
    public boolean isSameGrantAs(SpacePermission other) {
        return type != null && type.equals(other.type)
                && (group == null ? other.group == null : other.group != null && group.equalsIgnoreCase(other.group))
                && (userSubject == null ? other.userSubject == null
                        : other.userSubject != null && userSubject.getName().equalsIgnoreCase(other.userSubject.getName()))
                && isAuthenticatedUsersPermission() == other.isAuthenticatedUsersPermission();
    }

    @Override
    public String toString() {
        String subject = isUserPermission() ? "user " + userSubject.getName()
                : isGroupPermission() ? "group " + group
                : authenticatedUsersPermission ? "logged-in users" : "anonymous";
        return type + " for " + subject + " in " + (space != null ? space.getKey() : null);
    }
}
