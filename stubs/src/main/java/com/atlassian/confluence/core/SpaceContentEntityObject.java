package com.atlassian.confluence.core;

import com.atlassian.confluence.spaces.Space;

/**
 * Stand-in of the host: content that lives in a space (pages, space descriptions).
 */
public abstract class SpaceContentEntityObject extends ContentEntityObject {

    private Space space;

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    /** The key of the space, or null when there is none. */
    public String getSpaceKey() {
        return space != null ? space.getKey() : null;
    }

    @Override
    protected void copyVersionFieldsTo(ContentEntityObject copy) {
        super.copyVersionFieldsTo(copy);
        ((SpaceContentEntityObject) copy).setSpace(space);
    }
}
