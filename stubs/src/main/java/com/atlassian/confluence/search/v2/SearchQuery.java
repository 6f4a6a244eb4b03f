package com.atlassian.confluence.search.v2;

/**
 * Stand-in of the host: a query of the search index (opaque here).
 */
public interface SearchQuery {
}
