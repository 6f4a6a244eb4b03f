package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.spaces.Space;

/** Stand-in of the host: what a web item is rendered for (the space may be null). */
public interface WebInterfaceContext {

    Space getSpace();

    String getSpaceKey();
}
