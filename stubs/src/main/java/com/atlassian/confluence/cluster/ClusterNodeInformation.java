package com.atlassian.confluence.cluster;

import com.atlassian.fugue.Option;

/** Stand-in of the host: what identifies one node of the cluster. */
public interface ClusterNodeInformation {

    /** A short identifier of the node that reveals nothing about it. */
    String getAnonymizedNodeIdentifier();

    /** The node's readable name, if it has one. */
    Option<String> getHumanReadableNodeName();
}
