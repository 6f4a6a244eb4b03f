package com.atlassian.user;

/**
 * Stand-in of the host: finds groups and answers group membership.
 */
public interface GroupManager {

    /** The group of that name, or null when there is none. */
    Group getGroup(String groupName) throws EntityException;

    boolean hasMembership(Group group, User user) throws EntityException;
}
