package com.atlassian.user;

/**
 * Stand-in of the host: finds users by name.
 */
public interface UserManager {

    /** The user of that name, or null when there is none. */
    User getUser(String username) throws EntityException;
}
