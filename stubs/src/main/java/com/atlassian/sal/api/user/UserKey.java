package com.atlassian.sal.api.user;

/**
 * Stand-in of the host: the stable key of a user, a value object wrapping the key string
 * (compared by value, so it can be a map key).
 */
public final class UserKey {

    private final String userKey;

    public UserKey(String userKey) {
        if (userKey == null) {
            throw new IllegalArgumentException("userKey must not be null");
        }
        this.userKey = userKey;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserKey && userKey.equals(((UserKey) other).userKey);
    }

    @Override
    public int hashCode() {
        return userKey.hashCode();
    }

    @Override
    public String toString() {
        return userKey;
    }
}
