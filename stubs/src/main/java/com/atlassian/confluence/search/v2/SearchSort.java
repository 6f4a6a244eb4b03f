package com.atlassian.confluence.search.v2;

/**
 * Stand-in of the host: a sort order of search results (opaque here).
 */
public interface SearchSort {
}
