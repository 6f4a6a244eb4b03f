package com.atlassian.user.impl;

import com.atlassian.user.User;

/**
 * Stand-in of the host: a plain user value (name, full name, e-mail), not necessarily a stored user;
 * the plug-in makes one as the sender of its mails.
 */
public class DefaultUser implements User {

    private String name;
    private String fullName;
    private String email;

    public DefaultUser(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return name;
    }
}
