package com.atlassian.confluence.security;

import com.atlassian.user.User;

/**
 * Stand-in of the host: answers what a user may do with the application, a space or content.
 */
public interface PermissionManager {

    /** The target meaning the whole application (global permissions, creating spaces). */
    Object TARGET_APPLICATION = new Object() {
        @Override
        public String toString() {
            return "TARGET_APPLICATION";
        }
    };

    /**
     * Whether the user (null for anonymous) has the permission on the target: {@link #TARGET_APPLICATION},
     * a space, or content of a space.
     */
    boolean hasPermission(User user, Permission permission, Object target);

    /** Whether the user may create an object of the given type in the container. */
    boolean hasCreatePermission(User user, Object container, Class<?> typeToCreate);

    /** Whether the user administers the whole application. */
    boolean isConfluenceAdministrator(User user);
}
