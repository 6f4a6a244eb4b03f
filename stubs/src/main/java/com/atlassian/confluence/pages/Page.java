package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in of the host: a page in the page tree of a space (parent, children, ancestors,
 * descendants). Pages are ordered by title (ignoring case), then title, then id.
 */
public class Page extends AbstractPage implements Comparable<Page> {

    private Page parent;
    private final List<Page> children = new ArrayList<>();

    public Page() {
    }

    @Override
    public String getType() {
        return "PAGE";
    }

    @Override
    protected ContentEntityObject newInstance() {
        return new Page();
    }

    public Page getParent() {
        return parent;
    }

    /** Sets the parent only; the page manager adds the page to the parent's children on save or move. */
    public void setParentPage(Page parent) {
        this.parent = parent;
    }

    /** The child pages, in the order they were added (the live list). */
    public List<Page> getChildren() {
        return children;
    }

    /** The child pages sorted by title (a new list). */
    public List<Page> getSortedChildren() {
        List<Page> sorted = new ArrayList<>(children);
        Collections.sort(sorted);
        return sorted;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /** Adds a child (once) and makes this page its parent. */
    public void addChild(Page child) {
        if (!children.contains(child)) {
            children.add(child);
        }
        child.setParentPage(this);
    }

    /** Removes a child from this page's children (its parent is left to the caller). */
    public void removeChild(Page child) {
        children.remove(child);
    }

    /** The ancestors of this page, from the top-level page down to the parent (a new list). */
    public List<Page> getAncestors() {
        List<Page> ancestors = new ArrayList<>();
        for (Page p = parent; p != null && !ancestors.contains(p); p = p.getParent()) {
            ancestors.add(0, p);
        }
        return ancestors;
    }

    /** Every page below this one, depth-first, each parent before its children (a new list). */
    public List<Page> getDescendants() {
        List<Page> descendants = new ArrayList<>();
        collectDescendants(this, descendants);
        return descendants;
    }

    private static void collectDescendants(Page page, List<Page> into) {
        for (Page child : new ArrayList<>(page.children)) {
            if (!into.contains(child)) {
                into.add(child);
                collectDescendants(child, into);
            }
        }
    }

    /** Whether the page has no parent. */
    public boolean isRootLevel() {
        return parent == null;
    }

    /** Whether the page is the home page of its space. */
    public boolean isHomePage() {
        Space space = getSpace();
        return space != null && equals(space.getHomePage());
    }

    @Override
    public int compareTo(Page other) {
        String t1 = getTitle() != null ? getTitle() : "";
        String t2 = other.getTitle() != null ? other.getTitle() : "";
        int c = t1.compareToIgnoreCase(t2);
        if (c == 0) {
            c = t1.compareTo(t2);
        }
        return c != 0 ? c : Long.compare(getId(), other.getId());
    }
}
