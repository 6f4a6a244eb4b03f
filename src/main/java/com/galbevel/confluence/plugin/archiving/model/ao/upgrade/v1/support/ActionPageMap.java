/*
 * Maps each action name, in sorted order, to its kept page IDs and the count of omitted pages.
 */
package com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support;

import com.atlassian.fugue.Pair;

import java.util.Set;
import java.util.TreeMap;

@Deprecated
public class ActionPageMap extends TreeMap<String, Pair<Set<Long>, Integer>> {
    public String action1;
    public Pair<Set<Long>, Integer> pageIds1;

    public String action2;
    public Pair<Set<Long>, Integer> pageIds2;

}
