package com.galbevel.confluence.plugin.archiving.util.limited;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Iterator;

/**
 * Iterator-limiting wrapper for a {@link java.util.Collection} that keeps track of remaining items
 * beyond the limit.
 *
 * @param <T> The type of elements contained in the underlying collection
 */
public class LimitedIterable<T> implements Iterable<T> {
	private Collection<T> collection;
	private int maxSize;
	/**
	 * Supplied by the caller, not derived from the collection, so it can count items that were
	 * never loaded.
	 */
	private int nonLimitedSize;

	public LimitedIterable(Collection<T> collection, int maxSize, int nonLimitedSize) {
		this.collection = collection;
		this.maxSize = maxSize;
		this.nonLimitedSize = nonLimitedSize;
	}
	
	/**
	 * Does not change nonLimitedSize, so items added here are not reflected in getRemainingCount
	 * beyond the collection size.
	 */
	public void add(T item) {
		collection.add(item);
	}

	@Override
	public Iterator<T> iterator() {
		// A live view: items added later are iterated, up to maxSize. A negative maxSize makes
		// Guava throw IllegalArgumentException.
		return Iterables.limit(collection, maxSize).iterator();
	}

	/**
	 * Gets the number of elements that are beyond the limit.
	 * @return The difference between the non-limited size and the number of elements
	 * returned by {@link #iterator()}. If limit is not reached, zero is returned.
	 */
	public int getRemainingCount() {
		// Example: 20 items loaded, maxSize 10, nonLimitedSize 250 gives limitedSize 10 and a
		// remaining count of 240.
		int limitedSize = Math.min(collection.size(), maxSize);
		return nonLimitedSize <= limitedSize ? 0 : nonLimitedSize - limitedSize;
	}

	/**
	 * Returns a boolean telling if any elements exist that are beyond the limit.
	 * @return {@code true} if there are elements beyond the limit, {@code false} otherwise.
	 */
	public boolean hasRemaining() {
		return getRemainingCount() > 0;
	}
}
