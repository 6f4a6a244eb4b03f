package com.galbevel.confluence.plugin.archiving.util.limited;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * A {@link java.util.List} that holds at most a maximum number of elements. It keeps the first
 * ones given, in iteration order, and counts the ones it dropped beyond the maximum.
 *
 * @param <E> The type of elements in the list
 */
public class LimitedList<E> extends AbstractList<E> implements RandomAccess, Serializable {

	private static final long serialVersionUID = 6391504578613240297L;

	private final List<E> elements;
	private final int maxSize;
	private int remainingCount;

	/**
	 * Copies the first {@code maxSize} elements of the collection, which is left as it is (it may
	 * be unmodifiable). A negative maximum counts as zero.
	 */
	public LimitedList(Collection<? extends E> collection, int maxSize) {
		this.maxSize = Math.max(maxSize, 0);
		this.elements = new ArrayList<>(Math.min(collection.size(), this.maxSize));
		for (E element : collection) {
			add(element);
		}
	}

	/**
	 * Adds the element only while the list is below the maximum; otherwise counts it as dropped.
	 *
	 * @return {@code true} if the element was added, {@code false} if it was dropped
	 */
	@Override
	public boolean add(E element) {
		if (elements.size() < maxSize) {
			elements.add(element);
			modCount++;
			return true;
		}
		remainingCount++;
		return false;
	}

	/**
	 * Inserts the element only while the list is below the maximum; otherwise counts it as
	 * dropped.
	 */
	@Override
	public void add(int index, E element) {
		if (elements.size() < maxSize) {
			elements.add(index, element);
			modCount++;
		} else {
			remainingCount++;
		}
	}

	@Override
	public E get(int index) {
		return elements.get(index);
	}

	@Override
	public E set(int index, E element) {
		return elements.set(index, element);
	}

	@Override
	public E remove(int index) {
		modCount++;
		return elements.remove(index);
	}

	@Override
	public int size() {
		return elements.size();
	}

	/**
	 * Gets the number of elements dropped because the maximum was reached.
	 */
	public int getRemainingCount() {
		return remainingCount;
	}

	/**
	 * Gets the size the list would have without its maximum: the elements kept plus the ones
	 * dropped.
	 */
	public int getNonLimitedSize() {
		return elements.size() + remainingCount;
	}
}
