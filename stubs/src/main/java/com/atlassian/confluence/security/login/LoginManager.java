package com.atlassian.confluence.security.login;

/**
 * Stand-in of the host: the log-in manager; the plug-in only passes it on, so it has no members here.
 */
public interface LoginManager {
}
