/*
 * JAXB model for a group that wraps a single name string.
 */
package com.galbevel.confluence.plugin.archiving.web.rest.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GroupDescriptor
{
    private final String name;

    public GroupDescriptor(String name)
    {
        this.name = name;
    }

    /**
     * Id and name return the same string, so a client can key on either element.
     */
    @XmlElement
    public String getId()
    {
        return name;
    }

    @XmlElement
    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
