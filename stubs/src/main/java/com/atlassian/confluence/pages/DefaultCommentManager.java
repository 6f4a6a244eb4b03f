package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.standin.ContentStore;

/**
 * Stand-in of the host: the comment manager over the {@link ContentStore}. Comments are threaded
 * and listed on their content in the order they were added.
 */
public class DefaultCommentManager implements CommentManager {

    private final ContentStore store;

    public DefaultCommentManager(ContentStore store) {
        this.store = store;
    }

    @Override
    public Comment addCommentToObject(ContentEntityObject content, Comment parent, String body) {
        if (content == null) {
            throw new IllegalArgumentException("No content to comment on");
        }
        Comment comment = new Comment();
        comment.setContainer(content);
        comment.setParent(parent);
        comment.setBodyAsString(body);
        store.addContent(comment);
        return comment;
    }

    @Override
    public void removeCommentFromObject(long commentId) {
        ContentEntityObject content = store.getContent(commentId);
        if (content instanceof Comment) {
            remove((Comment) content);
        }
    }

    private void remove(Comment comment) {
        for (Comment reply : comment.getChildren()) {
            remove(reply);
        }
        store.removeContent(comment);
    }
}
