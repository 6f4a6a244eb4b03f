package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/**
 * Stand-in of the host: adds and removes comments.
 */
public interface CommentManager {

    /** Adds a comment by the current user (a reply when parent is given) and returns it. */
    Comment addCommentToObject(ContentEntityObject content, Comment parent, String body);

    /** Removes the comment and its replies; an unknown id is ignored. */
    void removeCommentFromObject(long commentId);
}
