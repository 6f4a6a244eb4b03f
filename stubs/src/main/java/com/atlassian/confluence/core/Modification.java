package com.atlassian.confluence.core;

/**
 * Stand-in of the host: a change applied to the current version of some content when the page
 * manager saves a new version of it.
 */
public interface Modification<T> {

    void modify(T content);
}
