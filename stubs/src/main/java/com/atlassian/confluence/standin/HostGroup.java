package com.atlassian.confluence.standin;

import com.atlassian.user.Group;

/**
 * Stand-in of the host: a group kept by the {@link UserStore}; equal to any group of the same name
 * (case-insensitive).
 */
public class HostGroup implements Group {

    private final String name;

    HostGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Groups of the stand-in are never disabled. */
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Group && UserStore.lower(name).equals(UserStore.lower(((Group) other).getName()));
    }

    @Override
    public int hashCode() {
        return UserStore.lower(name).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
