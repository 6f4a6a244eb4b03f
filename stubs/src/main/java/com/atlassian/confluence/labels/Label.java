package com.atlassian.confluence.labels;

import java.util.Objects;

/**
 * Stand-in of the host: a label (name and namespace). Two labels are equal when name and
 * namespace are; labels sort by name, then namespace.
 */
public class Label implements Comparable<Label> {

    private long id;
    private final String name;
    private final Namespace namespace;

    /** A global label. */
    public Label(String name) {
        this(name, Namespace.GLOBAL);
    }

    public Label(String name, Namespace namespace) {
        this.name = name;
        this.namespace = namespace != null ? namespace : Namespace.GLOBAL;
    }

    /** The id once the label is stored, else 0. */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    /** The name with its namespace prefix for non-global labels ("my:favourite"). */
    public String toStringWithNamespace() {
        return Namespace.GLOBAL.equals(namespace) ? name : namespace.getPrefix() + ":" + name;
    }

    @Override
    public int compareTo(Label other) {
        int c = String.valueOf(name).compareTo(String.valueOf(other.name));
        return c != 0 ? c : namespace.getPrefix().compareTo(other.namespace.getPrefix());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Label)) {
            return false;
        }
        Label label = (Label) other;
        return Objects.equals(name, label.name) && namespace.equals(label.namespace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, namespace.getPrefix());
    }

    @Override
    public String toString() {
        return toStringWithNamespace();
    }
}
