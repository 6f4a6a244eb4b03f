/*
 * Shows and updates which spaces are blacklisted from content lifecycle processing. view builds an
 * ordered map from each space returned by spaceHelper.findGlobalFreshSpaces to its current
 * blacklisted state. save walks the same list and sets each space's state by whether its key
 * appears in the submitted selectedSpaceKeys.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.confluence.spaces.Space;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleLabelHelper;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractArchivingAction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ManageSpaceBlacklistAction extends AbstractArchivingAction {
    private Map<Space, Boolean> spaceToBlacklistStatusMapping;
    private List<String> selectedSpaceKeys;

    public Map<Space, Boolean> getSpaceToBlacklistStatusMapping() {
        return spaceToBlacklistStatusMapping;
    }

    public void setSelectedSpaceKeys(List<String> selectedSpaceKeys) {
        this.selectedSpaceKeys = selectedSpaceKeys;
    }

    public String view() {
        // LinkedHashMap keeps the order in which spaceHelper returned the spaces, so the page
        // lists them in that order.
        spaceToBlacklistStatusMapping = new LinkedHashMap<Space, Boolean>();
        for (Space space : spaceHelper.findGlobalFreshSpaces()) {
            spaceToBlacklistStatusMapping.put(space, ContentLifecycleLabelHelper.isBlacklistedSpace(space));
        }
        return INPUT;
    }

    public String save() {
        // A form with no boxes checked sends no keys. Treating that as an empty list unblacklists
        // every listed space instead of failing with NullPointerException.
        if (selectedSpaceKeys == null) {
            selectedSpaceKeys = Collections.emptyList();
        }
        for (Space space : spaceHelper.findGlobalFreshSpaces()) {
            // Submitted keys that match no listed space are ignored; only spaces in the list can
            // change state.
            boolean shouldBeBlacklisted = selectedSpaceKeys.contains(space.getKey());
            contentLifecycleLabelHelper.setSpaceBlacklistState(space, shouldBeBlacklisted);
        }
        return SUCCESS;
    }
}
