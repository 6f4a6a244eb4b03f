/*
 * Narrows the base action to spaces that are not blacklisted. In space mode, permission also
 * requires that the space is not blacklisted. It also adds template checks backed by the content
 * event index and by the count of eligible spaces.
 */
package com.galbevel.confluence.plugin.archiving.web.base;

import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentEventDataProvider;

public abstract class AbstractNonBlacklistedArchivingAction extends AbstractArchivingAction implements SpaceAware
{
    protected ContentEventDataProvider contentEventDataProvider;

    //-----------------------------------------------------------------------------------------------------------------
    public void setContentEventDataProvider(ContentEventDataProvider contentEventDataProvider)
    {
        this.contentEventDataProvider = contentEventDataProvider;
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean isPermitted()
    {
        // Global mode always passes this condition. The base permission check must pass as well.
        boolean nonBlacklisted = isGlobal() || !isBlacklisted();
        return super.isPermitted() && nonBlacklisted;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Convenience methods that can be used by templates for pre-rendering checks
    //-----------------------------------------------------------------------------------------------------------------
    public boolean isNoSpaceIndexed()
    {
        return contentEventDataProvider.isNoSpaceIndexed();
    }

    //-----------------------------------------------------------------------------------------------------------------
    public int getNumberOfNonBlacklistedGlobalFreshSpaces()
    {
        // Counts spaces from the same helper call that seeds the global list in the quality
        // statistics view.
        return spaceHelper.findNonBlacklistedGlobalFreshSpaces().size();
    }
}
