package com.atlassian.beehive;

/** Stand-in of the host: gives cluster locks by name. */
public interface ClusterLockService {

    /** The lock of that name; the same lock for the same name. */
    ClusterLock getLockForName(String lockName);
}
