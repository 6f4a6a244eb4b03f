/*
 * Compares two labellings by the label's name and the owning user's key. It returns 0 when both
 * match and 1 otherwise, never a negative value. Two labellings without an owning user count as
 * matching.
 */
package com.galbevel.confluence.plugin.archiving.service.strategy.replication.comparator;

import com.atlassian.confluence.labels.Labelling;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

public class LabellingComparator implements Comparator<Labelling> {

    public static final LabellingComparator INSTANCE = new LabellingComparator();

    @Override
    public int compare(Labelling o1, Labelling o2) {
        if(!StringUtils.equals(o1.getLabel().getName(), o2.getLabel().getName())) {
            return 1;
        }

        // A null owner on one side only, or owners whose keys differ, makes the labellings differ.
        if((o1.getOwningUser() == null && o2.getOwningUser() != null) ||
                (o1.getOwningUser() != null && o2.getOwningUser() == null) ||
                (o1.getOwningUser() != null && o2.getOwningUser() != null && !o1.getOwningUser().getKey().equals(o2.getOwningUser().getKey()))) {
            return 1;
        }

        return 0;
    }
}
