/*
 * Checks that LimitedIterable returns no more items than its limit and takes its remaining count
 * from the non-limited size it is given.
 */
package com.galbevel.confluence.plugin.archiving.util.limited;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.Lists;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * The remaining count of a limited iterable counts items that were never loaded.
 */
class LimitedIterableTest {

	@Test
	void remainingCountIsTheNonLimitedSizeLessWhatIsIterated() {
		LimitedIterable<Integer> iterable = new LimitedIterable<>(new ArrayList<>(Lists.newArrayList(1, 2, 3)), 2, 250);
		assertEquals(2, Lists.newArrayList(iterable).size());
		// With 250 given and 2 returned, the result is 248, although the list held only 3 items.
		assertEquals(248, iterable.getRemainingCount());
		// Without iterating, and with a limit above the list size, the result is still 0, not 2 -
		// 5.
		assertEquals(0, new LimitedIterable<>(new ArrayList<>(Lists.newArrayList(1, 2)), 5, 2).getRemainingCount());
	}
}
