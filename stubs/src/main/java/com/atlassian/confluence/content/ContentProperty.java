package com.atlassian.confluence.content;

/**
 * Stand-in of the host: one named string property of some content.
 */
public class ContentProperty {

    private String name;
    private String stringValue;

    public ContentProperty() {
    }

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

    public void setName(String name) {
        this.name = name;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    @Override
    public String toString() {
        return name + "=" + stringValue;
    }
}
