package com.atlassian.confluence.user;

/**
 * Stand-in of the host: holds the user the current thread acts for (null when anonymous).
 */
public final class AuthenticatedUserThreadLocal {

    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    /** The current user, or null when anonymous. */
    public static ConfluenceUser get() {
        return USER.get();
    }

    /** Sets the current user; null makes the thread anonymous. */
    public static void set(ConfluenceUser user) {
        if (user == null) {
            USER.remove();
        } else {
            USER.set(user);
        }
    }

    /** The current user's name, or null when anonymous. */
    public static String getUsername() {
        ConfluenceUser user = USER.get();
        return user != null ? user.getName() : null;
    }

    /** Makes the thread anonymous. */
    public static void reset() {
        USER.remove();
    }
}
