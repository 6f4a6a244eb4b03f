/*
 * Counts pages per space key in a multiset whose multiplicity for each key is its page count, so
 * the space count and the total page count come from the multiset's views.
 */
package com.galbevel.confluence.plugin.archiving.model.base;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

/**
 * Contains pages per space, space count, and total page count computing logic.
 */
public class DefaultSpaceAndPageCountingStats implements SpaceAndPageCountingStats {
    
    private Multiset<String> spaceKeyToPageCount = HashMultiset.create();

    /**
     * Adding 0 pages leaves the space uncounted, and a negative count throws
     * IllegalArgumentException.
     */
    public void addPagesForSpace(String spaceKey, int pages) {
        spaceKeyToPageCount.add(spaceKey, pages);
    }

    @Override
    public int getSpaceCount() {
        return spaceKeyToPageCount.elementSet().size();
    }

    @Override
    public int getPageCount() {
        // Sums all multiplicities, so 3 pages in one space and 2 in another give 5.
        return spaceKeyToPageCount.size();
    }

    @Override
    public int getPageCountBySpace(String spaceKey) {
        return spaceKeyToPageCount.count(spaceKey);
    }

    @Override
    public String toString() {
        return spaceKeyToPageCount.toString();
    }
    
}
