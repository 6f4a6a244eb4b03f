/*
 * Builds a ContentQualityStatsTool over a fixed two-category layout (eng holding spaces A and B,
 * ops holding B and C). It checks page counts and percentages by space, by category and in total,
 * and then which per-space stats the tool treats as valid. Stats are keyed by space key. The
 * validity test keeps changing the map after the tool is built, so its assertions rely on the tool
 * reading that same map.
 */
package com.galbevel.confluence.plugin.archiving.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.spaces.Space;
import com.galbevel.confluence.plugin.archiving.model.ContentQualityStats;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The tool's percentage rules (truncation, complements, no pages, spaces in several categories
 * counted once) and its validity rules.
 */
class ContentQualityStatsToolTest {

	private final Space a = new Space("A");
	private final Space b = new Space("B");
	private final Space c = new Space("C");
	private final Label eng = new Label("eng");
	private final Label ops = new Label("ops");

	/**
	 * Builds stats for a key with the current date. The four counts are taken as fresh, expired,
	 * not viewed and archived, in that order, so A's 2, 1, 1, 1 means 2 fresh, 1 expired, 1 not
	 * viewed and 1 archived.
	 */
	private static ContentQualityStats stats(String key, int fresh, int expired, int notViewed, int archived) {
		return new ContentQualityStats(key, new Date(), fresh, expired, notViewed, archived);
	}

	/**
	 * A LinkedHashMap keeps eng before ops. B sits in both categories, which is what the totals
	 * use to show that a space is counted once.
	 */
	private ContentQualityStatsTool tool(Map<String, ContentQualityStats> statsBySpaces) {
		Map<Label, Collection<Space>> categories = new LinkedHashMap<>();
		categories.put(eng, List.of(a, b));
		categories.put(ops, List.of(b, c));
		return new ContentQualityStatsTool(categories, statsBySpaces);
	}

	@Test
	void percentages() {
		Map<String, ContentQualityStats> statsBySpaces = new HashMap<>();
		// A has 3 pages (2 fresh plus 1 expired), so fresh is 2/3 = 66 truncated and expired is
		// 100 - 66 = 34. Not viewed is 1/3 = 33, so viewed is its complement, 67. With 1 archived
		// the combined count is 4, giving 3/4 = 75 and 25 archived.
		statsBySpaces.put("A", stats("A", 2, 1, 1, 1));
		// B adds 1 fresh page and nothing else. C gets no entry, so every ratio for C has a zero
		// denominator and the complements turn 0 into 100. C's quality of 50 sits halfway between
		// fresh 0 and viewed 100.
		statsBySpaces.put("B", stats("B", 1, 0, 0, 0));
		// Eng sums A and B: 3 of 4 pages fresh gives 75, and 4 of 5 combined gives 80. Totals take
		// A, B and C once each: 4 pages and 5 combined, so fresh is 75, pages 80 and archived 20.
		// Counting B twice would give 5 pages instead of 4.
		ContentQualityStatsTool tool = tool(statsBySpaces);

		// A: 3 pages, 2 fresh gives 66 (truncated) and expired 34 (the complement); 1 of 4 archived
		assertArrayEquals(new int[] { 3, 66, 34, 2, 67, 33, 66, 4, 75, 25 }, new int[] {
				tool.getPageCountBySpace(a), tool.getFreshPagePercentageBySpace(a), tool.getExpiredPagePercentageBySpace(a),
				tool.getViewedPageCountBySpace(a), tool.getViewedPagePercentageBySpace(a),
				tool.getNotViewedPagePercentageBySpace(a), tool.getQualityPercentageBySpace(a),
				tool.getCombinedPageCountBySpace(a), tool.getPagePercentageBySpace(a), tool.getArchivedPagePercentageBySpace(a) });
		// C has no stats: no pages, no division by zero; fresh 0, expired, viewed and archived 100
		assertArrayEquals(new int[] { 0, 0, 100, 100, 50, 0, 100 }, new int[] {
				tool.getPageCountBySpace(c), tool.getFreshPagePercentageBySpace(c), tool.getExpiredPagePercentageBySpace(c),
				tool.getViewedPagePercentageBySpace(c), tool.getQualityPercentageBySpace(c),
				tool.getPagePercentageBySpace(c), tool.getArchivedPagePercentageBySpace(c) });
		// categories: eng = A + B, ops = B + C
		assertArrayEquals(new int[] { 4, 75, 25, 75, 75, 80, 1, 100, 100 }, new int[] {
				tool.getPageCountBySpaceCategory(eng), tool.getFreshPagePercentageBySpaceCategory(eng),
				tool.getExpiredPagePercentageBySpaceCategory(eng), tool.getViewedPagePercentageBySpaceCategory(eng),
				tool.getQualityPercentageBySpaceCategory(eng), tool.getPagePercentageBySpaceCategory(eng),
				tool.getPageCountBySpaceCategory(ops), tool.getQualityPercentageBySpaceCategory(ops),
				tool.getPagePercentageBySpaceCategory(ops) });
		// totals count B (in both categories) once
		assertArrayEquals(new int[] { 3, 4, 3, 1, 3, 1, 1, 5, 75, 75, 75, 80, 20 }, new int[] {
				tool.getSpaceCount(), tool.getPageCountTotal(), tool.getFreshPageCountTotal(), tool.getExpiredPageCountTotal(),
				tool.getViewedPageCountTotal(), tool.getNotViewedPageCountTotal(), tool.getArchivedPageCountTotal(),
				tool.getCombinedPageCountTotal(), tool.getFreshPagePercentageTotal(), tool.getViewedPagePercentageTotal(),
				tool.getQualityPercentageTotal(), tool.getPagePercentageTotal(), tool.getArchivedPagePercentageTotal() });
	}

	@Test
	void validity() {
		// The map starts empty and is filled after the tool exists, so each assertion sees the
		// entries put so far.
		Map<String, ContentQualityStats> statsBySpaces = new HashMap<>();
		ContentQualityStatsTool tool = tool(statsBySpaces);
		assertFalse(tool.hasValidStats());
		// A key mapped to null counts as missing, both for the tool as a whole and for space A.
		statsBySpaces.put("A", null);
		assertFalse(tool.hasValidStats());
		assertFalse(tool.hasValidSpaceStats(a));

		// a space in no category still counts for hasValidStats
		statsBySpaces.put("X", stats("X", 1, 0, 0, 0));
		assertTrue(tool.hasValidStats());
		statsBySpaces.put("A", stats("A", 1, 0, 0, 0));
		statsBySpaces.put("B", stats("B", 1, 0, 0, 0));
		assertTrue(tool.hasValidSpaceStats(a));
		// C still has no entry, so it is not valid on its own.
		assertFalse(tool.hasValidSpaceStats(c));
		// Completeness needs non-null stats for every space of every category. X lies outside the
		// categories and does not make up for the missing C.
		assertFalse(tool.hasValidCompleteStats());
		statsBySpaces.put("C", stats("C", 0, 0, 0, 0));
		assertTrue(tool.hasValidCompleteStats());
		// Setting B back to null breaks completeness again, even though A and C stay valid.
		statsBySpaces.put("B", null);
		assertFalse(tool.hasValidCompleteStats());

		// no spaces at all (the space screen) is complete
		assertTrue(new ContentQualityStatsTool(null, Collections.singletonMap("A", null)).hasValidCompleteStats());
	}
}
