package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

/**
 * Stand-in of the host: a stored user of the wiki, a {@link User} with a stable key.
 */
public interface ConfluenceUser extends User {

    UserKey getKey();
}
