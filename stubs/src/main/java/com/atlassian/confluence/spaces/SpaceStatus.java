package com.atlassian.confluence.spaces;

/**
 * Stand-in of the host: the status of a space (current or archived).
 */
public enum SpaceStatus {
    CURRENT,
    ARCHIVED
}
