package com.galbevel.confluence.plugin.archiving.model;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.galbevel.confluence.plugin.archiving.model.base.AbstractContentLifecycleStats;
import com.galbevel.confluence.plugin.archiving.model.base.SpaceAndPageCountingStats;

public class ContentViewStats extends AbstractContentLifecycleStats implements SpaceAndPageCountingStats {

	private Multiset<String> spaceKeyToNotViewedPageCount = HashMultiset.create();

	public void addNotViewedPagesForSpace(String spaceKey, int notViewedPages) {
		spaceKeyToNotViewedPageCount.add(spaceKey, notViewedPages);
	}

	public int getNotViewedPagesBySpace(String spaceKey) {
		return spaceKeyToNotViewedPageCount.count(spaceKey);
	}

	public int getNotViewedPages() {
		return spaceKeyToNotViewedPageCount.size();
	}

	@Override
	public int getSpaceCount() {
		return spaceKeyToNotViewedPageCount.elementSet().size();
	}

	@Override
	public int getPageCount() {
		return getNotViewedPages();
	}

	@Override
	public int getPageCountBySpace(String spaceKey) {
		return getNotViewedPagesBySpace(spaceKey);
	}

}
