package com.atlassian.confluence.cluster;

/** Stand-in of the host: the cluster the host runs in. */
public interface ClusterManager {

    /** This node's information (null when not clustered). */
    ClusterNodeInformation getThisNodeInformation();
}
