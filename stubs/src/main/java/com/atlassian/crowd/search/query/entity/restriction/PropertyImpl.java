package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.Property;

/**
 * Stand-in of the host: a searchable property (name and value type); equal when both are.
 */
public class PropertyImpl<T> implements Property<T> {

    private final String propertyName;
    private final Class<T> propertyType;

    public PropertyImpl(String propertyName, Class<T> propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PropertyImpl && propertyName.equals(((PropertyImpl<?>) other).propertyName)
                && propertyType.equals(((PropertyImpl<?>) other).propertyType);
    }

    @Override
    public int hashCode() {
        return propertyName.hashCode() * 31 + propertyType.hashCode();
    }

    @Override
    public String toString() {
        return propertyName;
    }
}
