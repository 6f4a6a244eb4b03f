package com.atlassian.user;

import com.atlassian.confluence.standin.UserStore;

/**
 * Stand-in of the host: the user manager of the host's user library, over the {@link UserStore}.
 */
public class DefaultUserManager implements UserManager {

    private final UserStore userStore;

    public DefaultUserManager(UserStore userStore) {
        this.userStore = userStore;
    }

    @Override
    public User getUser(String username) throws EntityException {
        return userStore.getUser(username);
    }
}
