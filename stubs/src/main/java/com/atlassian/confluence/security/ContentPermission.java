/*
 * Holds one typed restriction given either to a single user or to a single group. Equality and
 * hashing compare the type, the user's name and the group name, and ignore the owner set later.
 */
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Objects;

/**
 * Stand-in of the host: a restriction on content (view or edit), given to one user or one group.
 */
public class ContentPermission {

    public static final String VIEW_PERMISSION = "View";
    public static final String EDIT_PERMISSION = "Edit";

    private final String type;
    private final ConfluenceUser userSubject;
    private final String groupName;
    private ContentEntityObject owner;

    private ContentPermission(String type, ConfluenceUser userSubject, String groupName) {
        this.type = type;
        this.userSubject = userSubject;
        this.groupName = groupName;
    }

    public static ContentPermission createUserPermission(String type, ConfluenceUser user) {
        return new ContentPermission(type, user, null);
    }

    public static ContentPermission createGroupPermission(String type, String groupName) {
        return new ContentPermission(type, null, groupName);
    }

    public String getType() {
        return type;
    }

    public boolean isUserPermission() {
        return userSubject != null;
    }

    public ConfluenceUser getUserSubject() {
        return userSubject;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setOwner(ContentEntityObject owner) {
        this.owner = owner;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ContentPermission)) {
            return false;
        }
        ContentPermission p = (ContentPermission) other;
        String user = userSubject != null ? userSubject.getName() : null;
        String otherUser = p.userSubject != null ? p.userSubject.getName() : null;
        return Objects.equals(type, p.type) && Objects.equals(user, otherUser) && Objects.equals(groupName, p.groupName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, userSubject != null ? userSubject.getName() : null, groupName);
    }

    @Override
    public String toString() {
        return type + " for " + (userSubject != null ? "user " + userSubject.getName() : "group " + groupName);
    }
}
