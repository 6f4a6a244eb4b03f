package com.atlassian.confluence.pages;

/**
 * Stand-in of the host: what caused a page to be created or updated.
 */
public enum PageUpdateTrigger {
    EDIT_PAGE,
    PAGE_RENAME,
    LINK_REFACTORING,
    REVERT,
    UNKNOWN
}
