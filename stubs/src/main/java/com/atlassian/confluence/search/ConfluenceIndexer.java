package com.atlassian.confluence.search;

/**
 * Stand-in of the host: keeps the search index of content up to date.
 */
public interface ConfluenceIndexer {

    /** Removes the object and what depends on it (attachments, comments) from the index. */
    void unIndexIncludingDependents(Object searchable);
}
