package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in of the host: the restrictions of one type (view or edit) on one piece of content.
 */
public class ContentPermissionSet implements Iterable<ContentPermission> {

    private final String type;
    private final ContentEntityObject owningContent;
    private final List<ContentPermission> permissions = new ArrayList<>();

    public ContentPermissionSet(String type, ContentEntityObject owningContent) {
        this.type = type;
        this.owningContent = owningContent;
    }

    public String getType() {
        return type;
    }

    /** Adds the permission once. */
    public synchronized void addContentPermission(ContentPermission permission) {
        if (!permissions.contains(permission)) {
            permissions.add(permission);
        }
    }

    public synchronized int size() {
        return permissions.size();
    }

    public synchronized boolean isEmpty() {
        return permissions.isEmpty();
    }

    /** Iterates over a copy of the permissions. */
    @Override
    public synchronized Iterator<ContentPermission> iterator() {
        return new ArrayList<>(permissions).iterator();
    }

    @Override
    public String toString() {
        return "ContentPermissionSet[" + type + " " + permissions + "]";
    }
}
