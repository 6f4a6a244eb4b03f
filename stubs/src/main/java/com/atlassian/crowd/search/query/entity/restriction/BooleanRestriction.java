package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in of the host: restrictions combined by AND (all must match) or OR (any may match).
 */
public class BooleanRestriction implements SearchRestriction {

    /** How the restrictions are combined. */
    public enum BooleanLogic {
        AND,
        OR
    }

    private final BooleanLogic booleanLogic;
    private final List<SearchRestriction> restrictions;

    public BooleanRestriction(BooleanLogic booleanLogic, Collection<? extends SearchRestriction> restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = Collections.unmodifiableList(new ArrayList<SearchRestriction>(restrictions));
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }

    @Override
    public String toString() {
        return booleanLogic + restrictions.toString();
    }
}
