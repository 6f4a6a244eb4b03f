package com.galbevel.confluence.plugin.archiving.model.util;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.galbevel.confluence.plugin.archiving.model.base.Identifiable;
import com.galbevel.confluence.plugin.archiving.util.limited.LimitedMap;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Contains model utility methods. 
 * 
 */
public abstract class ModelUtils {
    
    public static final String CURRENT_MODEL_VERSION = "2";
    public static final String MODEL_VERSION_KEY = "AO_1991C6_#";
    private static final String COMMA_SEPARATOR = ",";
    
    /**
     * Casts the object to a Page. If the object is not a page, returns null.
     * 
     * @param obj      The object.
     * @return         The coerced Page.
     */
    public static Page asPage(Object obj) {
        // Null input also yields null.
        return (obj instanceof Page) ? (Page) obj : null; 
    }
    
    /**
     * Retrieves the page ids of a collection of pages.
     *
     * @param pages  The pages.
     * @return       The page ids.
     */
    public static Set<Long> getPageIds(Collection<Page> pages) {
        return getPageIdentityMap(pages).keySet();
    }
    
    /**
     * Retrives the space keys of a collection of spaces.
     *
     * @param spaces  The spaces.
     * @return        The space keys.
     */
    public static Set<String> getSpaceKeys(Collection<Space> spaces) {
        return getSpaceKeyMap(spaces).keySet(); 
    }
    
    /**
     * Returns the map of page IDs to pages.
     * 
     * @param pages
     *            A collection of pages.
     * @return The map of page IDs to pages.
     */
    public static Map<Long, Page> getPageIdentityMap(Collection<Page> pages) {
        // Keeps input order. With duplicate ids, the later page becomes the value while the key
        // stays in its first position.
        Map<Long, Page> pageIdentityMap = new LinkedHashMap<Long, Page>(pages.size());
        for (Page page : pages) {
            pageIdentityMap.put(page.getId(), page);
        }
        return pageIdentityMap;
    }
    
    /**
     * Returns the map of space keys to spaces.
     * 
     * @param spaces
     *            A collection of spaces.
     * @return The map of space keys to spaces.
     */
    public static Map<String, Space> getSpaceKeyMap(Collection<Space> spaces) {
        Map<String, Space> spaceKeyMap = new LinkedHashMap<String, Space>(spaces.size());
        for (Space space : spaces) {
            spaceKeyMap.put(space.getKey(), space);
        }
        return spaceKeyMap;
    }
    
    /**
     * Returns the map of ids to identifiable objects specified.
     * 
     * @param <T>  The id type.
     * @param <I>  The identifiable object type.
     * @param identifiables The collection of identifiable objects.
     * @return     The map of ids to identifiable objects.
     */
    public static <T extends Number, I extends Identifiable<T>> Map<T, I> getIdentityMap(
            Collection<I> identifiables) {
        Map<T, I> identityMap = new LinkedHashMap<T, I>();
        for (I identifiable : identifiables) {
            identityMap.put(identifiable.getId(), identifiable);
        }
        return identityMap;
    }
    
    /**
     * Retrieves the first element of the collection. The element corresponding
     * to the first iterator next.
     * 
     * @param <T>
     *            The type of the objects in the collection
     * @param col
     *            A collection with at least one object.
     * @return The 1st element of the collection.
     */
    public static <T> T firstElement(Collection<T> col) {
        // Throws NoSuchElementException on an empty collection.
        return col.iterator().next();
    }
    
    /**
     * Removes null values from the map.
     * 
     * @param <T>  The type of the map value.
     * @param map  The map.
     */
    public static <T> void removeNullValues(Map<Page, T> map) {
        // Removes through the iterator so the entry set can change while it is being walked.
        Iterator<Map.Entry<Page, T>> iter = map.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<Page, T> entry = iter.next();
            if(entry.getValue() == null) {
                iter.remove();
            }
        }
    }
    
    /**
     * Sums the sizes of the inner maps, e.g. {a:{x,y}, b:{z}} gives 3. A null inner map throws.
     */
    public static <K1, K2, V2> int getMapValuedMapSize(Map<K1, Map<K2, V2>> mapValuedMap) {
        int totalSize = 0;
        for (Map<?, ?> value : mapValuedMap.values()) {
            totalSize += value.size();
        }
        return totalSize;
    }
    
    public static <K1, K2, V2> int getLimitedMapValuedLimitedMapSize(LimitedMap<K1, LimitedMap<K2, V2>> limitedMapValuedLimitedMap) {
        int totalSize = 0;
        for (LimitedMap<?, ?> value : limitedMapValuedLimitedMap.values()) {
            totalSize += value.size();
        }
        return totalSize;
    }

    /**
     * Retains only keys in both maps.
     *
     * @param <K>  The key types.
     * @param <V>  The 1st value type.
     * @param <W>  The 2nd value type.
     * @param col1 The 1st map.
     * @param col2 The 2nd map.
     */
    public static <K, V, W> void retainOnlyIntersectingKeys(Map<K, V> col1, Map<K, W> col2) {
        // Both maps are mutated. Example: keys {1,2,3} and {2,3,4} leave both with {2,3}.
        Set<K> intersection = new HashSet<K>(col1.keySet());
        intersection.retainAll(col2.keySet());
        col1.keySet().retainAll(intersection);
        col2.keySet().retainAll(intersection);
    }
    
    /**
     * Two collections are considered equal iff they have exactly the same size and
     * iterating on them yields objects related by the comparator passed.
     *
     * @param <T>      The collection type.
     * @param col1     The 1st collection.
     * @param col2     The 2nd collection.
     * @param comparator The collection element comparator.
     * @return true    If collections are equal, otherwise false.
     */
    public static <T> boolean equalCollections(Collection<T> col1, Collection<T> col2, Comparator<T> comparator) {
        if(col1.size() != col2.size()) {
            return false;
        }
        // Required because the do-while calls next() before any hasNext() check.
        if(col1.isEmpty()) {
            return true;
        }
        Iterator<T> iter1 = col1.iterator();
        Iterator<T> iter2 = col2.iterator();
        do {
            T o1 = iter1.next();
            T o2 = iter2.next();
            // Order matters. A null matches only a null, and the comparator is never given a null.
            if((o1 == null && o2 != null) || (o1 != null && o2 == null) || 
               (o1 !=null && o2 != null && comparator.compare(o1, o2) != 0)) {
                return false;
            }
        }
        while(iter1.hasNext());
        return true;
    }
    
    public static <T> String serializeObjectSet(Set<T> object) {
        // Uses each element's toString and drops nulls; {1,2} gives "1,2", and an empty set gives
        // "".
        return Joiner.on(COMMA_SEPARATOR).skipNulls().join(object);
    }
    
    public static Set<Long> deserializeLongSet(String longsAsCsv) {
        // A null input is treated as empty, and empty tokens are skipped.
        Iterable<String> longAsStrings = Splitter.on(COMMA_SEPARATOR).omitEmptyStrings().split(StringUtils.defaultString(longsAsCsv));
        Set<Long> longs = new LinkedHashSet<Long>();
        for (String longAsString : longAsStrings) {
            try {
                // Non-numeric tokens, including ones with spaces such as " 5", are silently
                // dropped; duplicates collapse in first-seen order. Example: "3,,x,3,7" gives
                // [3,7].
                longs.add(Long.parseLong(longAsString));
            }
            catch(NumberFormatException numberFormatError) {
                // ignore
            }
        }
        return longs;
    }
    
    public static int safeCompareStrings(String s1, String s2) {
        // A null sorts as the empty string, so null and "" compare equal.
        return StringUtils.defaultString(s1, "").compareTo(StringUtils.defaultString(s2, ""));
    }
    
    public static int compareLongs(long x, long y) {
        // Compares directly rather than subtracting, which could overflow for far-apart values.
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }
}
