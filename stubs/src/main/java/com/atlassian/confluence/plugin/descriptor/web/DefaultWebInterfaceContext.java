package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.spaces.Space;

/** Stand-in of the host: the web-interface context of one screen, with its space (or none). */
public class DefaultWebInterfaceContext implements WebInterfaceContext {

    private final Space space;
    private final String spaceKey;

    /** A context for the space (null for none); the key is the space's own or the one given. */
    public DefaultWebInterfaceContext(Space space, String spaceKey) {
        this.space = space;
        this.spaceKey = space != null ? space.getKey() : spaceKey;
    }

    @Override
    public Space getSpace() {
        return space;
    }

    @Override
    public String getSpaceKey() {
        return spaceKey;
    }
}
