package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

/** Stand-in of the host: a lock shared by all nodes of a cluster (one node here). */
public interface ClusterLock extends Lock {
}
