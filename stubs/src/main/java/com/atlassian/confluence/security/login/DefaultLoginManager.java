package com.atlassian.confluence.security.login;

/**
 * Stand-in of the host: the log-in manager bean (the plug-in only hands it to a host action).
 */
public class DefaultLoginManager implements LoginManager {
}
