/*
 * Builds content quality statistics either for every non-blacklisted fresh space, grouped by team
 * label, or for the single space in the request. execute chooses the path with isGlobal and stores
 * the result in contentQualityStatsTool, which the view reads through its getter. In the global
 * path, every eligible space starts in a name-sorted "uncategorised" set. Each team label then
 * claims its matching spaces and removes them from that set, and whatever is left is filed under a
 * synthetic "<uncategorised>" label. Stats for all collected space keys are then fetched in a
 * single manager call.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.spaces.Space;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;
import com.galbevel.confluence.plugin.archiving.model.ContentQualityStats;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentQualityStatsManager;
import com.galbevel.confluence.plugin.archiving.tool.ContentQualityStatsTool;
import com.galbevel.confluence.plugin.archiving.util.NonBlacklistedGlobalFreshSpacePredicate;
import com.galbevel.confluence.plugin.archiving.util.SpaceByNameComparator;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractNonBlacklistedArchivingAction;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ViewContentQualityStatsAction extends AbstractNonBlacklistedArchivingAction
{
    private LabelManager labelManager;
    private ContentQualityStatsManager contentQualityStatsManager;

    // Output
    private ContentQualityStatsTool contentQualityStatsTool;

    public void setLabelManager(LabelManager labelManager)
    {
        this.labelManager = labelManager;
    }

    public void setContentQualityStatsManager(ContentQualityStatsManager contentQualityStatsManager)
    {
        this.contentQualityStatsManager = contentQualityStatsManager;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public ContentQualityStatsTool getContentQualityStatsTool()
    {
        return contentQualityStatsTool;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public String execute()
    {
        // A blank key means global mode. The tool is rebuilt on every execute call.
        contentQualityStatsTool = isGlobal() ? buildGlobalContentQualityStatsTool() : buildSpaceContentQualityStatsTool();
        return SUCCESS;
    }

    private ContentQualityStatsTool buildGlobalContentQualityStatsTool()
    {
        Comparator<Space> spaceComparator = new SpaceByNameComparator();

        Set<Space> uncategorizedSpaces = new TreeSet<Space>(spaceComparator);
        // Starts with every eligible space. The category loop removes each space it places, so the
        // spaces left at the end are the uncategorised ones.
        uncategorizedSpaces.addAll(spaceHelper.findNonBlacklistedGlobalFreshSpaces());

        List<Label> spaceCategories = labelManager.getTeamLabels();
        // Labels are ordered by their natural order, and the spaces under each label are ordered
        // by name. A space carrying several team labels appears under each of them.
        TreeMultimap<Label, Space> multimap = TreeMultimap.create(Ordering.<Label>natural(), spaceComparator);

        for (Label spaceCategory : spaceCategories)
        {
            // The blacklisting label is not a space category
            if (spaceCategory.getName().equals("noarchive"))
            {
                continue;
            }
            // Applies the same eligibility rule as the starting set, so a category never lists a
            // space that the global view would exclude.
            Collection<Space> spacesInCategory = Collections2.filter(labelManager.getSpacesWithLabel(spaceCategory), NonBlacklistedGlobalFreshSpacePredicate.INSTANCE);
            multimap.putAll(spaceCategory, spacesInCategory);
            uncategorizedSpaces.removeAll(spacesInCategory);
        }

        // If every space was categorised, this adds nothing, because a Guava multimap keeps no key
        // for an empty collection.
        multimap.putAll(new Label("<uncategorised>"), uncategorizedSpaces);
        // values() yields a space once for each category it appears in, so the same key can occur
        // more than once in the list passed here.
        Map<String, ContentQualityStats> statsBySpaces = contentQualityStatsManager.getContentQualityStatsBySpaces(ModelUtils.getSpaceKeys(multimap.values()));
        return new ContentQualityStatsTool(multimap.asMap(), statsBySpaces);
    }

    private ContentQualityStatsTool buildSpaceContentQualityStatsTool()
    {
        // Space mode has no category map, hence the null. The stats map holds one entry, keyed by
        // the current space's key.
        return new ContentQualityStatsTool(null, Collections.singletonMap(space.getKey(), contentQualityStatsManager.getContentQualityStatsBySpace(space.getKey())));
    }
}
