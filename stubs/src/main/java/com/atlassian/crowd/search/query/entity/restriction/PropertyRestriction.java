package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.Property;
import com.atlassian.crowd.embedded.api.SearchRestriction;

/**
 * Stand-in of the host: a term of a Crowd search, a property compared with a value by a match mode.
 */
public class PropertyRestriction<T> implements SearchRestriction {

    /** How the property's value is compared with the term's value. */
    public enum MatchMode {
        /** Equal (strings ignoring case). */
        EXACTLY_MATCHES,
        /** The string value contains the term, ignoring case. */
        CONTAINS
    }

    private final Property<T> property;
    private final MatchMode matchMode;
    private final T value;

    public PropertyRestriction(Property<T> property, MatchMode matchMode, T value) {
        this.property = property;
        this.matchMode = matchMode;
        this.value = value;
    }

    public Property<T> getProperty() {
        return property;
    }

    public MatchMode getMatchMode() {
        return matchMode;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return property + " " + matchMode + " " + value;
    }
}
