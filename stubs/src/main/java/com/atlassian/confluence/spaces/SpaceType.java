package com.atlassian.confluence.spaces;

/**
 * Stand-in of the host: the type of a space (global, or the personal space of a user).
 */
public final class SpaceType {

    public static final SpaceType GLOBAL = new SpaceType("global");
    public static final SpaceType PERSONAL = new SpaceType("personal");

    private final String name;

    private SpaceType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
