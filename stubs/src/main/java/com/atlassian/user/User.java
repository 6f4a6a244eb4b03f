package com.atlassian.user;

/**
 * Stand-in of the host: a user principal of the host's user library (name, full name, e-mail).
 */
public interface User {

    /** The user name (log-in name). */
    String getName();

    String getFullName();

    /** The e-mail address; mails to the user go there. */
    String getEmail();
}
