package com.atlassian.confluence.user;

import com.atlassian.confluence.standin.UserStore;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in of the host: the user accessor over the {@link UserStore}.
 */
public class DefaultUserAccessor implements UserAccessor {

    private final UserStore userStore;

    public DefaultUserAccessor(UserStore userStore) {
        this.userStore = userStore;
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return userStore.getUser(name);
    }

    @Override
    public ConfluenceUser getUserByKey(UserKey key) {
        return userStore.getUserByKey(key);
    }

    @Override
    public boolean isDeactivated(String username) {
        return userStore.isDeactivated(username);
    }

    @Override
    public boolean isDeactivated(User user) {
        return user != null && userStore.isDeactivated(user.getName());
    }

    @Override
    public Group getGroup(String name) {
        return userStore.getGroup(name);
    }

    @Override
    public List<String> getMemberNamesAsList(Group group) {
        return group == null ? Collections.<String>emptyList() : userStore.getMemberNames(group.getName());
    }

    @Override
    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        return new ConfluenceUserPreferences(user != null ? userStore.getUser(user.getName()) : null);
    }
}
