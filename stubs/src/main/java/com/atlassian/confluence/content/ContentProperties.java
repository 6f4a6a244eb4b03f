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

    @Override
    public String toString() {
        return properties.toString();
    }
}
