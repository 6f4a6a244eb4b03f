package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;

/**
 * Stand-in of the host: the description of a space, stored as content; its body is the
 * description text and its labels are the space's labels (categories).
 */
public class SpaceDescription extends SpaceContentEntityObject {

    @Override
    public String getType() {
        return "SPACEDESCRIPTION";
    }

    @Override
    protected ContentEntityObject newInstance() {
        return new SpaceDescription();
    }

    @Override
    public String getTitle() {
        return getSpace() != null ? getSpace().getName() : super.getTitle();
    }

    @Override
    public String getUrlPath() {
        return "/spaces/viewspacesummary.action?key=" + getSpaceKey();
    }
}
