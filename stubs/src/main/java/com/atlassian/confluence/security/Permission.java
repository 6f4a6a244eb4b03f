package com.atlassian.confluence.security;

/**
 * Stand-in of the host: a kind of permission asked of {@link PermissionManager#hasPermission}
 * (view, edit, administer); the constants are compared by identity.
 */
public interface Permission {

    Permission VIEW = new Permission() {
        @Override
        public String toString() {
            return "VIEW";
        }
    };

    Permission EDIT = new Permission() {
        @Override
        public String toString() {
            return "EDIT";
        }
    };

    Permission ADMINISTER = new Permission() {
        @Override
        public String toString() {
            return "ADMINISTER";
        }
    };
}
