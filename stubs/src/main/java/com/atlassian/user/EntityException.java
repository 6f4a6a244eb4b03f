package com.atlassian.user;

/**
 * Stand-in of the host: the checked exception of user and group look-ups.
 */
public class EntityException extends Exception {

    private static final long serialVersionUID = 1L;
}
