package com.atlassian.confluence.user.persistence.dao.compatibility;

import com.atlassian.confluence.standin.UserStore;
import com.atlassian.confluence.user.ConfluenceUser;

/**
 * Stand-in of the host: static look-up of a user by name, over the host's one user store.
 */
public final class FindUserHelper {

    private FindUserHelper() {
    }

    /** The user of that name, or null when unknown (or when no user store exists yet). */
    public static ConfluenceUser getUserByUsername(String username) {
        UserStore store = UserStore.getInstance();
        return store != null ? store.getUser(username) : null;
    }
}
