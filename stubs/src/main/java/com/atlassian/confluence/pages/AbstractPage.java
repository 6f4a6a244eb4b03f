package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;

/**
 * Stand-in of the host: base of pages (content in a space with a title and versions).
 */
public abstract class AbstractPage extends SpaceContentEntityObject {
}
