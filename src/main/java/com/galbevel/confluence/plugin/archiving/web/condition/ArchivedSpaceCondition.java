/*
 * Web-fragment condition that shows an item only when the current context names a space key
 * resolving to an existing space marked archived; the SpaceManager is passed in through the
 * constructor.
 */
package com.galbevel.confluence.plugin.archiving.web.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

public class ArchivedSpaceCondition extends BaseConfluenceCondition {

    private SpaceManager spaceManager;

    public ArchivedSpaceCondition(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        // No space key, as outside any space, means the item stays hidden.
        if (context.getSpaceKey() != null) {
            Space space = spaceManager.getSpace(context.getSpaceKey());
            return space != null && space.isArchived();
        }

        return false;
    }

}
