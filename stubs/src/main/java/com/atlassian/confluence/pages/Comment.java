package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host: a comment on some content; threaded (a reply has a parent comment).
 */
public class Comment extends ContentEntityObject {

    private ContentEntityObject container;
    private Comment parent;
    private final List<Comment> children = new ArrayList<>();

    @Override
    public String getType() {
        return "COMMENT";
    }

    @Override
    protected ContentEntityObject newInstance() {
        return new Comment();
    }

    /** The comment this one replies to, or null for a top-level comment. */
    public Comment getParent() {
        return parent;
    }

    public void setParent(Comment parent) {
        this.parent = parent;
    }

    /** The replies to this comment (a new list). */
    public List<Comment> getChildren() {
        synchronized (children) {
            return new ArrayList<>(children);
        }
    }

    /** Stand-in plumbing: adds a reply. */
    public void addChild(Comment child) {
        synchronized (children) {
            if (!children.contains(child)) {
                children.add(child);
            }
        }
    }

    /** Stand-in plumbing: removes a reply. */
    public void removeChild(Comment child) {
        synchronized (children) {
            children.remove(child);
        }
    }

    /** The content the comment is on. */
    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    @Override
    public String getTitle() {
        return container != null ? "Re: " + container.getTitle() : super.getTitle();
    }

    @Override
    public String getUrlPath() {
        return (container != null ? container.getUrlPath() : "") + "#comment-" + getId();
    }
}
