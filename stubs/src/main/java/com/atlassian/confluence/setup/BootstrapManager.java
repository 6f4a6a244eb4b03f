package com.atlassian.confluence.setup;

/** Stand-in of the host: the bootstrap manager (opaque: the plug-in only passes it on). */
public interface BootstrapManager {
}
