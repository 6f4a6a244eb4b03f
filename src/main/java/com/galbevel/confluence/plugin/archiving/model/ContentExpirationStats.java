/*
 * Tallies expired pages per space key in a Guava multiset and reports those totals through the
 * SpaceAndPageCountingStats methods.
 */
package com.galbevel.confluence.plugin.archiving.model;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.galbevel.confluence.plugin.archiving.model.base.AbstractContentLifecycleStats;
import com.galbevel.confluence.plugin.archiving.model.base.SpaceAndPageCountingStats;

public class ContentExpirationStats extends AbstractContentLifecycleStats implements SpaceAndPageCountingStats {

	/**
	 * A key's count in the multiset is that space's expired page total, so adding 3 and then 2 for
	 * the same key yields 5.
	 */
	private Multiset<String> spaceKeyToExpiredPageCount = HashMultiset.create();

	/**
	 * Multiset.add throws on a negative count; a zero count adds nothing and leaves the space
	 * unlisted.
	 */
	public void addExpiredPagesForSpace(String spaceKey, int expiredPages) {
		spaceKeyToExpiredPageCount.add(spaceKey, expiredPages);
	}

	public int getExpiredPagesBySpace(String spaceKey) {
		return spaceKeyToExpiredPageCount.count(spaceKey);
	}

	/**
	 * Multiset size is the sum of all counts, not the number of keys. For example, 5 pages in one
	 * space and 2 in another give 7 here, while getSpaceCount gives 2.
	 */
	public int getExpiredPages() {
		return spaceKeyToExpiredPageCount.size();
	}

	@Override
	public int getSpaceCount() {
		return spaceKeyToExpiredPageCount.elementSet().size();
	}

	@Override
	public int getPageCount() {
		return getExpiredPages();
	}

	@Override
	public int getPageCountBySpace(String spaceKey) {
		return getExpiredPagesBySpace(spaceKey);
	}

}
