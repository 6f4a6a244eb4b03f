package com.galbevel.confluence.plugin.archiving.util.limited;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A {@link java.util.Map} that holds at most a maximum number of entries. It keeps the first keys
 * given, in iteration order, and counts the new keys it dropped beyond the maximum. Replacing the
 * value of a key already held is always allowed.
 *
 * @param <K> The type of keys
 * @param <V> The type of values
 */
public class LimitedMap<K, V> extends AbstractMap<K, V> implements Serializable {

	private static final long serialVersionUID = -3120731942576082465L;

	private final Map<K, V> entries;
	private final int maxSize;
	private int remainingCount;

	/**
	 * Copies the first {@code maxSize} entries of the map, in its iteration order; the map is left
	 * as it is. A negative maximum counts as zero.
	 */
	public LimitedMap(Map<? extends K, ? extends V> map, int maxSize) {
		this.maxSize = Math.max(maxSize, 0);
		this.entries = new LinkedHashMap<>();
		for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * As {@link #LimitedMap(Map, int)}, counting {@code remainingCount} entries as dropped already.
	 */
	public LimitedMap(Map<? extends K, ? extends V> map, int maxSize, int remainingCount) {
		this(map, maxSize);
		this.remainingCount += remainingCount;
	}

	/**
	 * Puts the entry if its key is already held or the map is below the maximum; otherwise counts
	 * it as dropped and returns {@code null}.
	 */
	@Override
	public V put(K key, V value) {
		if (entries.size() < maxSize || entries.containsKey(key)) {
			return entries.put(key, value);
		}
		remainingCount++;
		return null;
	}

	@Override
	public V get(Object key) {
		return entries.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return entries.containsKey(key);
	}

	@Override
	public V remove(Object key) {
		return entries.remove(key);
	}

	@Override
	public int size() {
		return entries.size();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return entries.entrySet();
	}

	/**
	 * Gets the number of entries dropped because the maximum was reached.
	 */
	public int getRemainingCount() {
		return remainingCount;
	}

	/**
	 * Gets the size the map would have without its maximum: the entries kept plus the ones
	 * dropped.
	 */
	public int getNonLimitedSize() {
		return entries.size() + remainingCount;
	}
}
