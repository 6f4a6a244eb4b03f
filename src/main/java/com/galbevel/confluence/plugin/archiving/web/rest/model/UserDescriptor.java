/*
 * JAXB model that captures a user's login name and full name when it is built, exposing the login
 * name as both id and name.
 */
package com.galbevel.confluence.plugin.archiving.web.rest.model;

import com.atlassian.user.User;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UserDescriptor
{
    private final String id;

    private final String name;

    private final String displayName;

    public UserDescriptor(User user)
    {
        // The chained assignment gives id and name the same value, so both serialized elements
        // match; user must be non-null.
        id = name = user.getName();
        displayName = user.getFullName();
    }

    @XmlElement
    public String getId()
    {
        return id;
    }

    @XmlElement
    public String getName()
    {
        return name;
    }

    @XmlElement
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public String toString()
    {
        return id;
    }
}
