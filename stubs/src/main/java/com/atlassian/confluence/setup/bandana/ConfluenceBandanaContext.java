package com.atlassian.confluence.setup.bandana;

import java.util.Objects;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.spaces.Space;

/**
 * Stand-in of the host: a Bandana scope, either global or one space (by key). A space context's parent
 * is the global context. Contexts compare by space key.
 */
public class ConfluenceBandanaContext implements BandanaContext {

    public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext((String) null);

    private final String spaceKey;

    /** The context of a space; the global context when space is null. */
    public ConfluenceBandanaContext(Space space) {
        this(space != null ? space.getKey() : null);
    }

    /** The context of a space key; the global context when the key is null or empty. */
    public ConfluenceBandanaContext(String spaceKey) {
        this.spaceKey = spaceKey == null || spaceKey.isEmpty() ? null : spaceKey;
    }

    public boolean isGlobal() {
        return spaceKey == null;
    }

    @Override
    public BandanaContext getParentContext() {
        return isGlobal() ? null : GLOBAL_CONTEXT;
    }

    @Override
    public boolean hasParentContext() {
        return !isGlobal();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceBandanaContext && Objects.equals(spaceKey, ((ConfluenceBandanaContext) o).spaceKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(spaceKey);
    }

    @Override
    public String toString() {
        return isGlobal() ? "BandanaContext[global]" : "BandanaContext[space " + spaceKey + "]";
    }
}
