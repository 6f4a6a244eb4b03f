package com.atlassian.crowd.search;

/**
 * Stand-in of the host: says which kind of entity a Crowd query searches, users or groups.
 */
public final class EntityDescriptor {

    private static final EntityDescriptor USER = new EntityDescriptor("USER");
    private static final EntityDescriptor GROUP = new EntityDescriptor("GROUP");

    private final String entityType;

    private EntityDescriptor(String entityType) {
        this.entityType = entityType;
    }

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }

    public boolean isUser() {
        return this == USER;
    }

    @Override
    public String toString() {
        return entityType;
    }
}
