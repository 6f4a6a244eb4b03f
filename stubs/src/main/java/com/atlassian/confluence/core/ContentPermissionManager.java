package com.atlassian.confluence.core;

import com.atlassian.confluence.security.ContentPermission;

/**
 * Stand-in of the host: attaches view/edit restrictions to content.
 */
public interface ContentPermissionManager {

    /** Adds the permission to the content's permission set of the permission's type. */
    void addContentPermission(ContentPermission permission, ContentEntityObject content);
}
