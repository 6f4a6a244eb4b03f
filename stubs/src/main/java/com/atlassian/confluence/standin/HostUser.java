package com.atlassian.confluence.standin;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.impl.DefaultUser;

/**
 * Stand-in of the host: a user kept by the {@link UserStore} (name, full name, e-mail, active flag and
 * a stable key). Two users are equal when their keys are.
 */
public class HostUser extends DefaultUser implements ConfluenceUser {

    private final UserKey key;
    private volatile boolean active = true;

    HostUser(UserKey key, String name, String fullName, String email) {
        super(name, fullName, email);
        this.key = key;
    }

    @Override
    public UserKey getKey() {
        return key;
    }

    /** The name in lower case, the form users are looked up by. */
    public String getLowerName() {
        return UserStore.lower(getName());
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
}
