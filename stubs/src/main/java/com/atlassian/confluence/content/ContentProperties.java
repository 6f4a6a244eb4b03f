package com.atlassian.confluence.content;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host: the string properties of some content, kept in a list.
 */
public class ContentProperties {

    private final List<ContentProperty> properties = new ArrayList<>();

    /** The live list of properties (changes to it change the properties). */
    public List<ContentProperty> asList() {
        return properties;
    }

    /** A copy whose property objects are copies too. */
    public static ContentProperties deepClone(ContentProperties source) {
        ContentProperties copy = new ContentProperties();
        if (source != null) {
            for (ContentProperty property : source.properties) {
                copy.properties.add(new ContentProperty(property));
            }
        }
        return copy;
    }

    /** The value of the property, or null. */
    public String getStringProperty(String name) {
        for (ContentProperty property : properties) {
            if (property.getName() != null && property.getName().equals(name)) {
                return property.getStringValue();
            }
        }
        return null;
    }

    /** Sets (or adds) the property. */
    public void setStringProperty(String name, String value) {
        for (ContentProperty property : properties) {
            if (property.getName() != null && property.getName().equals(name)) {
                property.setStringValue(value);
                return;
            }
        }
        properties.add(new ContentProperty(name, value));
    }

    public void removeProperty(String name) {
        properties.removeIf(property -> property.getName() != null && property.getName().equals(name));
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
