package com.atlassian.crowd.embedded.api;

/**
 * Stand-in of the host: a restriction of a Crowd search (a property term, or a combination of
 * restrictions); built with {@code Restriction} and {@code Combine}.
 */
public interface SearchRestriction {
}
