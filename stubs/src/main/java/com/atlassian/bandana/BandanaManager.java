package com.atlassian.bandana;

/** Stand-in of the host: the key/value store of the host, one map of values per context. */
public interface BandanaManager {

    /** The value stored in the context, or in its parent contexts when lookUp is true; null if none. */
    Object getValue(BandanaContext context, String key, boolean lookUp);

    /** Same as getValue(context, key, true). */
    Object getValue(BandanaContext context, String key);

    /** Stores the value (null removes it). */
    void setValue(BandanaContext context, String key, Object value);
}
