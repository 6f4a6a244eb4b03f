package com.atlassian.user;

import com.atlassian.confluence.standin.UserStore;

/**
 * Stand-in of the host: the group manager over the {@link UserStore}.
 */
public class DefaultGroupManager implements GroupManager {

    private final UserStore userStore;

    public DefaultGroupManager(UserStore userStore) {
        this.userStore = userStore;
    }

    @Override
    public Group getGroup(String groupName) throws EntityException {
        return userStore.getGroup(groupName);
    }

    /** False for a null group or user, an unknown group, or a user who is not a member. */
    @Override
    public boolean hasMembership(Group group, User user) throws EntityException {
        return group != null && user != null && userStore.hasMembership(group.getName(), user.getName());
    }
}
