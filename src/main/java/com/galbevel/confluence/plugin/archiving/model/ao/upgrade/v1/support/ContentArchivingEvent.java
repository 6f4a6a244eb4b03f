package com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support;

import com.atlassian.fugue.Pair;
import com.google.common.collect.Iterables;

import java.util.Date;
import java.util.Set;

import org.apache.commons.collections.set.ListOrderedSet;

import static com.atlassian.fugue.Pair.pair;

/**
 * Represents content archiving event
 */
@Deprecated
public class ContentArchivingEvent implements Comparable<ContentArchivingEvent> {

    /**
     * Cap on page IDs kept per action. The remainder is recorded only as a count.
     */
    private static final int MAX_PAGES_PER_EVENT = 200;

    public static final char ARCHIVED_TYPE = 'A';
    public static final char OUTDATED_TYPE = 'O';
    public static final char UPDATED_TYPE = 'U';

    private Date date;

    private char type;

    private String user;

    /** <String: action name, Pair<Set<Long: page IDs (limited)>, Integer: number of omitted pages> > */
    private ActionPageMap actionToPageIds;

    /**
     * Single-action form. The second action is left out of the map.
     */
    public ContentArchivingEvent(Date date, char type, String user, String action, Set<Long> pageIds) {
        this(date, type, user, action, pageIds, null, null);
    }

    public ContentArchivingEvent(Date date, char type, String user,
            String action1, Set<Long> pageIds1,
            String action2, Set<Long> pageIds2) {
        // An event needs at least one action. A null action's page set is ignored, and two equal
        // action names leave only the second entry.
        if (action1 == null && action2 == null) {
            throw new IllegalArgumentException("At least one action must be valid");
        }

        this.date = date;
        this.type = type;
        this.user = user;

        actionToPageIds = new ActionPageMap();
        if (action1 != null) this.actionToPageIds.put(action1, limitPageIds(pageIds1));
        if (action2 != null) this.actionToPageIds.put(action2, limitPageIds(pageIds2));
    }

    /**
     * Stores the given map itself, so events built from another event share its map.
     */
    public ContentArchivingEvent(Date date, char type, String user, ActionPageMap actionToPageIds) {
        this.date = date;
        this.type = type;
        this.user = user;
        this.actionToPageIds = actionToPageIds;
    }

    /**
     * Keeps the first 200 IDs in the set's iteration order and counts the rest. For example, 250
     * IDs give 200 kept and 50 omitted. pageIds must not be null.
     */
    private static Pair<Set<Long>, Integer> limitPageIds(Set<Long> pageIds) {
        Set<Long> pageIdsLimited = new ListOrderedSet();
        Iterables.addAll(pageIdsLimited, Iterables.limit(pageIds, MAX_PAGES_PER_EVENT));
        return pair(pageIdsLimited, pageIds.size() - pageIdsLimited.size());
    }

    public Date getDate() {
        return date;
    }

    public char getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    public ActionPageMap getActionToPageIds() {
        return actionToPageIds;
    }

    /**
     * Newest first by date alone. Events with equal dates compare as equal, so a sorted set keeps
     * only one of them. {@link GlobalContentArchivingEvent}, which gathers the events of all spaces,
     * breaks ties by space key.
     */
    public int compareTo(ContentArchivingEvent o) {
		return o.getDate().compareTo(getDate());
	}
}
