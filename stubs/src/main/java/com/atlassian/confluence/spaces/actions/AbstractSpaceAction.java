package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

/**
 * Stand-in of the host: base of space actions. The request's {@code key} names the space; {@link #getSpace()}
 * finds it through the space manager (the host resolves it before the permission check).
 */
public abstract class AbstractSpaceAction extends ConfluenceActionSupport implements SpaceAware {

    protected Space space;
    protected SpaceManager spaceManager;
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The space of the request's key, or null when there is no key or no such space. */
    @Override
    public Space getSpace() {
        if (space == null && spaceManager != null && getKey() != null && !getKey().trim().isEmpty()) {
            space = spaceManager.getSpace(getKey());
        }
        return space;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    @Override
    public boolean isSpaceRequired() {
        return true;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    /** A logged-in user, who may also need to view the space. */
    @Override
    public boolean isPermitted() {
        if (!super.isPermitted()) {
            return false;
        }
        Space current = getSpace();
        return !isViewPermissionRequired() || current == null
                || permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, current);
    }
}
