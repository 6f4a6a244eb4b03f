package com.atlassian.confluence.search.v2;

/**
 * Stand-in of the host: a search to run against the index (query, sort, window).
 */
public interface ISearch {

    SearchQuery getQuery();

    SearchSort getSort();

    int getStartOffset();

    int getLimit();
}
