package com.atlassian.crowd.embedded.api;

/**
 * Stand-in of the host: a searchable property of users or groups (its name and value type).
 */
public interface Property<T> {
}
