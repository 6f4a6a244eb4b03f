package com.atlassian.confluence.standin;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;

/**
 * Stand-in of the host: a user kept by the {@link UserStore} (name, full name, e-mail, active flag and
 * a stable key). Two users are equal when their keys are.
 */
public class HostUser implements ConfluenceUser {

    private final UserKey key;
    private final String name;
    private volatile String fullName;
    private volatile String email;
    private volatile boolean active = true;

    HostUser(UserKey key, String name, String fullName, String email) {
        this.key = key;
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    @Override
    public UserKey getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The name in lower case, the form users are looked up by. */
    public String getLowerName() {
        return UserStore.lower(name);
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostUser && key.equals(((HostUser) other).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
