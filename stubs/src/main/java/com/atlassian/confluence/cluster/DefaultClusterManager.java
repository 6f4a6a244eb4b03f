package com.atlassian.confluence.cluster;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.atlassian.fugue.Option;

/**
 * Stand-in of the host: a cluster of one node, named "node1" unless set. Its anonymized identifier is
 * the first 8 hex digits of the SHA-1 of its name.
 */
public class DefaultClusterManager implements ClusterManager {

    private volatile String nodeName = "node1";

    @Override
    public ClusterNodeInformation getThisNodeInformation() {
        final String name = nodeName;
        final String anonymized = sha1Hex(name).substring(0, 8);
        return new ClusterNodeInformation() {
            @Override
            public String getAnonymizedNodeIdentifier() {
                return anonymized;
            }

            @Override
            public Option<String> getHumanReadableNodeName() {
                return Option.option(name);
            }

            @Override
            public String toString() {
                return anonymized + " (" + name + ")";
            }
        };
    }

    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
