package com.atlassian.bandana;

/** Stand-in of the host: a scope of Bandana values; a scope may have a parent scope to look values up in. */
public interface BandanaContext {

    /** The scope a lookup falls back to, or null for the top scope. */
    BandanaContext getParentContext();

    boolean hasParentContext();
}
