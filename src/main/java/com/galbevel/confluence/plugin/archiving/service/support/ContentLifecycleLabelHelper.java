package com.galbevel.confluence.plugin.archiving.service.support;

import com.atlassian.confluence.core.AbstractLabelableEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.labels.SpaceLabelManager;
import com.atlassian.confluence.labels.service.AddLabelsCommand;
import com.atlassian.confluence.labels.service.LabelsService;
import com.atlassian.confluence.labels.service.RemoveLabelCommand;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.user.User;
import com.galbevel.confluence.plugin.archiving.model.util.Labeling;
import com.galbevel.confluence.plugin.archiving.model.util.YymmddLabeling;
import com.galbevel.confluence.plugin.archiving.model.util.YymmddLabelingWithAncestor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Names and regex patterns for the archive, expire and noarchive labels, plus helpers that read
 * and change labels on pages and space descriptions. Dated labels use the YY/M/D form after their
 * prefix.
 */
public class ContentLifecycleLabelHelper
{
    private static Logger log = Logger.getLogger(ContentLifecycleLabelHelper.class);

    public static final String EXPIRE_YYMMDD_TREE_LABEL_PREFIX = "expire-";

    public static final String EXPIRE_YYMMDD_SINGLE_LABEL_PREFIX = "expire-single-";

    /**
     * A recursive label marking an entire tree for archiving when added to the top level of the tree.
     */
    public static final String ARCHIVE_TREE_LABEL_NAME = "archive";

    /**
     * The nonrecursive variant of the {@link #ARCHIVE_TREE_LABEL_NAME} label.
     */
    public static final String ARCHIVE_SINGLE_LABEL_NAME = "archive-single";

    /**
     * Prefix, without the date part, of the dated recursive archive label.
     */
    public static final String ARCHIVE_YYMMDD_TREE_LABEL_PREFIX = "archive-";

    /**
     * Prefix, without the date part, of the dated nonrecursive archive label.
     */
    public static final String ARCHIVE_YYMMDD_SINGLE_LABEL_PREFIX = "archive-single-";

    public static final String ARCHIVE_REVIEW_LABEL_NAME = "archive-review";

    public static final String ARCHIVE_UPDATE_LABEL_NAME = "archive-update";

    public static final String NOARCHIVE_TREE_LABEL_NAME = "noarchive";

    /**
     * The nonrecursive variant of the {@link #NOARCHIVE_TREE_LABEL_NAME} label.
     */
    public static final String NOARCHIVE_SINGLE_LABEL_NAME = "noarchive-single";

    /**
     * A Confluence space category label ({@link com.atlassian.confluence.labels.Label}) to indicate that the entire space
     * and all of its pages are not eligible for automatic content lifecycle purposes.
     */
    public static final String NOARCHIVE_SPACE_LABEL_NAME = "noarchive";

    /**
     * All label patterns that mark content for archiving.
     * <ul>
     *  <li>archive: static recursive label indicating that the entire tree from that page (label) is tagged for archiving</li>
     *  <li>archive-single: static nonrecursive label indicating that the current page is tagged for archiving</li>
     *  <li>archive-\d{2}\/\d{1,2}\/\d{1,2}: dynamic recursive label indicating that the entire tree from that page (label) is tagged for archiving on the date specified (in YY/M/D format)</li>
     *  <li>archive-single-\d{2}\/\d{1,2}\/\d{1,2}: dynamic nonrecursive label indicating that the current page is tagged for archiving on the date specified (in YY/M/D format)</li>
     * </ul>
     */
    public final static String[] ALL_ARCHIVE_LABEL_PATTERNS = {
            "archive", "archive-single",
            ARCHIVE_YYMMDD_TREE_LABEL_PREFIX+"\\d{2}\\/\\d{1,2}\\/\\d{1,2}", ARCHIVE_YYMMDD_SINGLE_LABEL_PREFIX+"\\d{2}\\/\\d{1,2}\\/\\d{1,2}"
    };

    /**
     * All label patterns that mark content for expiry.
     * <ul>
     *  <li>expire-\d{2}\/\d{1,2}\/\d{1,2}: dynamic recursive label indicating that the entire tree from that page (label) expires on the date specified (in YY/M/D format)</li>
     *  <li>expire-single-\d{2}\/\d{1,2}\/\d{1,2}: dynamic nonrecursive label indicating that the current page expires on the date specified (in YY/M/D format)</li>
     * </ul>
     */
    public final static String[] ALL_EXPIRE_LABEL_PATTERNS = {
            EXPIRE_YYMMDD_TREE_LABEL_PREFIX+"\\d{2}\\/\\d{1,2}\\/\\d{1,2}", EXPIRE_YYMMDD_SINGLE_LABEL_PREFIX+"\\d{2}\\/\\d{1,2}\\/\\d{1,2}"
    };

    /**
     * All label patterns that exclude content from archiving.
     * <ul>
     *  <li>noarchive: recursive label for page trees that should never be considered for archiving.</li>
     *  <li>noarchive-single: nonrecursive label indicating that the current page should never be considered for archiving.</li>
     * </ul>
     */
    public final static String[] ALL_NOARCHIVE_LABEL_PATTERNS = {
            NOARCHIVE_TREE_LABEL_NAME, NOARCHIVE_SINGLE_LABEL_NAME
    };

    private LabelManager labelManager;
    private LabelsService labelsService;
    private SpaceLabelManager spaceLabelManager;
    private ContentLifecycleActorHelper contentLifecycleActorHelper;

    public ContentLifecycleLabelHelper(LabelManager labelManager, LabelsService labelsService, SpaceLabelManager spaceLabelManager, ContentLifecycleActorHelper contentLifecycleActorHelper)
    {
        this.labelManager = labelManager;
        this.labelsService = labelsService;
        this.spaceLabelManager = spaceLabelManager;
        this.contentLifecycleActorHelper = contentLifecycleActorHelper;
    }

    /**
     * A utility method to detect quickly whether the specified content (page) already has any of the label patterns
     * attached to it.
     *
     * @return true in case there was any of the specified label name patterns to be found on the content, false otherwise
     */
    public boolean hasLabelWithPattern(Page page, String... labelPatterns)
    {
        for (Label label : page.getLabels())
        {
            for (String labelPattern : labelPatterns)
            {
                // matches() must cover the whole name, so "archive" does not match
                // "archive-review". Plain label names work as patterns because they contain no
                // regex metacharacters. If no patterns are passed, the result is false.
                if (label.getName().matches(labelPattern))
                {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Adds a label attached to the specified page identified by the label name supplied.
     */
    public Collection<Label> addLabelToPage(User user, long pageId, String labelName)
    {
        // Returns null, not an empty collection, when the command is unauthorized or invalid, so
        // callers must check for null.
        AddLabelsCommand command = labelsService.newAddLabelCommand(labelName, user, pageId);
        if (command.isAuthorized() && command.isValid())
        {
            command.execute();
            return command.getAddedLabels();
        }
        return null;
    }

    /**
     * Removes a label from the specified page identified by the label name supplied.
     */
    public Collection<String> removeLabelFromPage(User user, long pageId, String labelName)
    {
        // As with adding, the result is null when the command is unauthorized or invalid.
        RemoveLabelCommand command = labelsService.newRemoveLabelCommand(labelName, user, pageId);
        if (command.isAuthorized() && command.isValid())
        {
            command.execute();
            return command.getRemovedLabels();
        }
        return null;
    }

    public static boolean isBlacklistedSpace(Space space)
    {
        // This is the same text as the page tree label, but it is looked up only among the space
        // description's category labels. A space with a null description never counts as
        // blacklisted.
        return findSpaceLabel(space, NOARCHIVE_SPACE_LABEL_NAME) != null;
    }

    /**
     * Sets the blacklisted state of the specified space either by attaching an appropriate Confluence space label or by removing
     * any previously set based on the value of the shouldBeBlacklisted parameter.
     */
    public void setSpaceBlacklistState(Space space, boolean shouldBeBlacklisted)
    {
        if (shouldBeBlacklisted)
        {
            blacklistSpace(space);
        }
        else
        {
            unblacklistSpace(space);
        }
    }

    /**
     * Adds default space label marking the specified space as blacklisted for archiving.
     */
    private void blacklistSpace(Space space)
    {
        // The check keeps the space from getting the label twice.
        if (!isBlacklistedSpace(space))
        {
            spaceLabelManager.addLabel(space, NOARCHIVE_SPACE_LABEL_NAME);
        }
    }

    /**
     * Removes default space label previously marking the specified space as blacklisted for archiving.
     */
    private void unblacklistSpace(Space space)
    {
        Label label = findSpaceLabel(space, NOARCHIVE_SPACE_LABEL_NAME);
        if (label != null)
        {
            // The label is removed from the same description object it was found on.
            labelManager.removeLabel(space.getDescription(), label);
        }
    }

    private static Label findSpaceLabel(Space space, String labelName)
    {
        SpaceDescription description = space.getDescription();

        if (description == null) // Corner case: description object might be null due to some corrupt data in the Confluence DB
        {
            log.warn(String.format("Space <%s> description object is NULL due to slightly corrupt space data! See this article for an easy fix: http://bit.ly/2jUhn4G", space.getKey()));
            return null;
        }

        List<Label> spaceCategoryLabels = description.getLabels();
        for (Label label : spaceCategoryLabels)
        {
            if (labelName.equals(label.getName()))
            {
                return label;
            }
        }
        return null;
    }

    /**
     * Whether the specified label should be a recursive type.
     */
    public static boolean isRecursiveLabel(String labelName)
    {
        // Any name containing "-single" counts as nonrecursive. For example, "noarchive-single"
        // and "archive-single-14/1/30" are nonrecursive, while "archive", "noarchive" and
        // "archive-review" are recursive.
        return !StringUtils.contains(labelName, "-single");
    }

    /**
     * Extracts an internal DTO representation of a list of labels.
     * @return a map of labels where keys are the label names, and values are the DTOs
     */
    public Map<String, Labeling> getLabelsToLabelings(AbstractLabelableEntityObject labelable)
    {
        Map<String, Labeling> labelsToLabelings = new HashMap<>();
        for (Labelling labelling : labelable.getLabellings())
        {
            String labelName = labelling.getLabel().getName();
            String labeler = contentLifecycleActorHelper.getUserName(labelling.getOwningUser());
            // Keys are label names, so if several users attached the same label, only the last
            // labelling iterated is kept together with its labeler.
            labelsToLabelings.put(labelName, new Labeling(labelable.getId(), labelName, labeler));
        }
        return labelsToLabelings;
    }


    /**
     * Goes through specified labels and returns the one with the earliest matching YY/M/D date.
     * @return the labeling (identified by its labelableId) for the first label matching the earliest YY/M/D date (from those matching the prefixes), or null if no matches
     */
    public static YymmddLabeling getEarliestYymmddLabeling(Map<String, Labeling> labelsToLabelings, String labelPrefixTree, String labelPrefixSingle)
    {
        Labeling earliestLabeling = null;
        Date earliestDate = null;
        for (String label : labelsToLabelings.keySet())
        {
            Date labelDate = parseDateFromLabel(label, labelPrefixTree, labelPrefixSingle);
            if (labelDate != null)
            {
                // Strict comparison keeps the first label seen on a tie, but HashMap key order is
                // unspecified, so which of two equally dated labels is returned is not fixed.
                if ((earliestDate == null) || (labelDate.getTime() < earliestDate.getTime()))
                {
                    earliestDate = labelDate;
                    earliestLabeling = labelsToLabelings.get(label);
                }
            }
        }

        // The result carries the parsed date alongside the original labeling's id, name and
        // labeler. It is null when no key parsed to a date.
        return (earliestLabeling != null) ? new YymmddLabeling(earliestLabeling.getLabelableId(), earliestLabeling.getLabelName(), earliestLabeling.getLabeler(), earliestDate) : null;
    }

    /**
     * As above, but also goes through the ancestor labels, where only the tree prefix is considered,
     * and returns the earliest one of both, together with the ancestor id if it came from an ancestor.
     *
     * @return the labeling (identified by its labelableId) for the first label matching the earliest YY/M/D date (from those matching the prefixes), or null if no matches
     */
    public static YymmddLabelingWithAncestor getEarliestYymmddLabeling(Map<String, Labeling> labelsToLabelings, Map<String, Labeling> ancestorLabelsToLabelings, String labelPrefixTree, String labelPrefixSingle)
    {
        YymmddLabeling earliestYymmddLabeling = getEarliestYymmddLabeling(labelsToLabelings, labelPrefixTree, labelPrefixSingle);
        // Only the tree prefix applies to ancestors, since single labels never reach down the
        // tree. With a null prefix, startsWith returns false for every label, so ancestor single
        // labels are never matched.
        YymmddLabeling earliestAncestorYymmddlabeling = getEarliestYymmddLabeling(ancestorLabelsToLabelings, labelPrefixTree, null);

        YymmddLabeling earliestOverallYymmddlabeling = null;
        Long ancestorId = null;

        if (earliestYymmddLabeling != null)
        {
            earliestOverallYymmddlabeling = earliestYymmddLabeling;
            ancestorId = null;
        }
        if (earliestAncestorYymmddlabeling != null)
        {
            // before() is strict, so on equal dates the page's own label wins and ancestorId stays
            // null.
            if ((earliestYymmddLabeling == null) || earliestAncestorYymmddlabeling.getDate().before(earliestYymmddLabeling.getDate()))
            {
                earliestOverallYymmddlabeling = earliestAncestorYymmddlabeling;
                ancestorId = earliestAncestorYymmddlabeling.getLabelableId();
            }
        }

        // A null ancestorId means the date came from the page's own labels; otherwise it holds the
        // id of the ancestor that carries the label.
        return earliestOverallYymmddlabeling != null ? new YymmddLabelingWithAncestor(earliestOverallYymmddlabeling.getLabelableId(), earliestOverallYymmddlabeling.getLabelName(), earliestOverallYymmddlabeling.getLabeler(), earliestOverallYymmddlabeling.getDate(), ancestorId) : null;
    }

    /**
     * Extracts a Java Date instance from (label names like) "expire-14/1/30" or "expire-single-14/1/30" (apropriate values for the YY, M, DD part between the / delimiters).
     * @param labelName the label name to be parsed
     * @param labelPrefixesToCheck a variable number of label prefixes to match and parse date from
     * @return the date part as a {@link Date} instance, or null if none could be parsed
     */
    public static Date parseDateFromLabel(String labelName, String... labelPrefixesToCheck)
    {
        String prefixFound = null;
        for (String prefixToCheck : labelPrefixesToCheck)
        {
            if (StringUtils.startsWith(labelName, prefixToCheck))
            {
                // The numeric check is what tells the prefixes apart: for "expire-single-14/1/30"
                // the tree prefix "expire-" leaves "single-14/1/30", which is not numeric, so the
                // loop moves on to the single prefix. Prefix order therefore does not matter. An
                // empty remainder also counts as numeric here, so a bare "expire-" selects a
                // prefix and is then dropped by the blank check below.
                if (StringUtils.isNumericSpace(StringUtils.substringAfter(labelName, prefixToCheck).replace('/', ' '))) // matches "expire-13/1/29" pattern
                {
                    prefixFound = prefixToCheck;
                    break;
                }
            }
        }

        if (prefixFound != null)
        {
            // The remainder is numeric apart from the slashes, so only an empty, out-of-form or out-of-range
            // date can fail to parse from here on.
            String dateString = StringUtils.trimToNull(StringUtils.substringAfter(labelName, prefixFound));
            if (StringUtils.isNotBlank(dateString))
            {
                try
                {
                    // The format is shared by all threads, and SimpleDateFormat is not thread-safe.
                    synchronized (LABEL_DATE_FORMAT)
                    {
                        return LABEL_DATE_FORMAT.parse(dateString);
                    }
                }
                catch (ParseException ex)
                {
                    log.warn(String.format("Date part in label <%s> cannot be recognized (should be: \"expire-14/1/30\" or \"expire-single-14/1/30\")", labelName));
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Numeric fields parse leniently in width, so "14/1/30" is read as year 14, month 1, day 30
     * despite the two-letter MM and dd. A two-digit year is placed within 80 years before and 20
     * years after the current date. An out-of-range month or day, such as "14/13/1", is rejected.
     */
    public final static SimpleDateFormat LABEL_DATE_FORMAT = new SimpleDateFormat("yy/MM/dd");

    static
    {
        LABEL_DATE_FORMAT.setLenient(false);
    }

    /**
     * Same date shape as the one built into ALL_ARCHIVE_LABEL_PATTERNS and
     * ALL_EXPIRE_LABEL_PATTERNS: two-digit year, then one- or two-digit month and day.
     */
    public static final String LABEL_DATE_REGEX = "\\d{2}\\/\\d{1,2}\\/\\d{1,2}";

}
