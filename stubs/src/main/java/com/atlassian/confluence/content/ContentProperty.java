package com.atlassian.confluence.content;

/**
 * Stand-in of the host: one named string property of some content.
 */
public class ContentProperty {

    private String name;
    private String stringValue;

    public ContentProperty(String name, String stringValue) {
        this.name = name;
        this.stringValue = stringValue;
    }

    /** A copy of another property. */
    public ContentProperty(ContentProperty other) {
        this(other.name, other.stringValue);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + "=" + stringValue;
    }
}
