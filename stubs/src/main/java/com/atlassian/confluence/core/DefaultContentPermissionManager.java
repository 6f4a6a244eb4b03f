package com.atlassian.confluence.core;

import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.standin.ContentStore;

/**
 * Stand-in of the host: the content permission manager over the {@link ContentStore}; adds
 * view/edit restrictions to the permission sets of content.
 */
public class DefaultContentPermissionManager implements ContentPermissionManager {

    private final ContentStore store;

    public DefaultContentPermissionManager(ContentStore store) {
        this.store = store;
    }

    @Override
    public void addContentPermission(ContentPermission permission, ContentEntityObject content) {
        if (permission == null || content == null) {
            throw new IllegalArgumentException("A permission and content are needed");
        }
        synchronized (store) {
            permission.setOwner(content);
            content.addContentPermission(permission);
        }
    }
}
