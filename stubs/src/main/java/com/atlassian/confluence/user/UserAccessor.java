package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.List;

/**
 * Stand-in of the host: the wiki's look-up of users, groups, membership and user preferences.
 */
public interface UserAccessor {

    /** The user of that name (case-insensitive), or null. */
    ConfluenceUser getUserByName(String name);

    /** The user of that key, or null. */
    ConfluenceUser getUserByKey(UserKey key);

    /** True when the user exists and is deactivated. */
    boolean isDeactivated(String username);

    boolean isDeactivated(User user);

    /** The group of that name, or null. */
    Group getGroup(String name);

    /** The names of the group's members, in the order they joined. */
    List<String> getMemberNamesAsList(Group group);

    /** The preferences of the user (defaults for anonymous, null user). */
    ConfluenceUserPreferences getConfluenceUserPreferences(User user);
}
