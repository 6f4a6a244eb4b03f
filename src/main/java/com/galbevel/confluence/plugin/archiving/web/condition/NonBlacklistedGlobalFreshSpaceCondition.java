/*
 * Web-fragment condition that shows an item only when the context has a space and
 * NonBlacklistedGlobalFreshSpacePredicate accepts it; it has the same shape as
 * GlobalFreshSpaceCondition and differs only in the predicate used.
 */
package com.galbevel.confluence.plugin.archiving.web.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.galbevel.confluence.plugin.archiving.util.NonBlacklistedGlobalFreshSpacePredicate;

public class NonBlacklistedGlobalFreshSpaceCondition extends BaseConfluenceCondition {

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        Space space = context.getSpace();
        // A context without a space hides the item.
        return space != null && NonBlacklistedGlobalFreshSpacePredicate.INSTANCE.apply(space);
    }

}
