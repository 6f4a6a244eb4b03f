package com.atlassian.user;

/**
 * Stand-in of the host: a group of users, known by its name.
 */
public interface Group {

    String getName();
}
