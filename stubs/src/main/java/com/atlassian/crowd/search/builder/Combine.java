package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction.BooleanLogic;

import java.util.Arrays;
import java.util.Collection;

/**
 * Stand-in of the host: combines restrictions of Crowd searches (all of them, or any of them).
 */
public class Combine {

    private Combine() {
    }

    public static SearchRestriction allOf(SearchRestriction... restrictions) {
        return new BooleanRestriction(BooleanLogic.AND, Arrays.asList(restrictions));
    }

    public static SearchRestriction anyOf(Collection<? extends SearchRestriction> restrictions) {
        return new BooleanRestriction(BooleanLogic.OR, restrictions);
    }
}
