package com.atlassian.confluence.core;

/**
 * Stand-in of the host: the host's system flags. The stand-in host never runs in development mode,
 * and no setting turns it on.
 */
public final class ConfluenceSystemProperties {

    private ConfluenceSystemProperties() {
    }

    /** Always false in the stand-in host. */
    public static boolean isDevMode() {
        return false;
    }
}
