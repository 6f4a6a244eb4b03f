package com.atlassian.confluence.plugins.index.api.mapping;

/**
 * Stand-in of the host: the mapping of a string field of the search index (its name).
 */
public class StringFieldMapping {

    private final String name;

    public StringFieldMapping(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
