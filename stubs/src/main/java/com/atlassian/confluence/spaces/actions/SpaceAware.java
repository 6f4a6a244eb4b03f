package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;

/** Stand-in of the host: an action working on a space, which the host resolves from the request's key. */
public interface SpaceAware {

    boolean isSpaceRequired();

    boolean isViewPermissionRequired();

    Space getSpace();
}
