package com.atlassian.confluence.search;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host: the search indexer. The stand-in host has no search index, so indexing
 * and unindexing are no-ops that only log; nothing the plug-in reads depends on an index.
 */
public class DefaultConfluenceIndexer implements ConfluenceIndexer {

    private static final Logger log = Logger.getLogger(DefaultConfluenceIndexer.class);

    /** No-op: there is no index to remove from. */
    @Override
    public void unIndexIncludingDependents(Object searchable) {
        log.debug("unIndexIncludingDependents (no-op): " + searchable);
    }
}
