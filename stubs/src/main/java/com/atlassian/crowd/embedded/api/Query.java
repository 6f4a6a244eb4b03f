package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.search.EntityDescriptor;

/**
 * Stand-in of the host: a Crowd search for users or groups, with its restriction, the type of the
 * results (String for names) and the window of results wanted.
 */
public interface Query<T> {

    /** Results returned when no maximum applies. */
    int ALL_RESULTS = -1;

    EntityDescriptor getEntityDescriptor();

    SearchRestriction getSearchRestriction();

    Class<T> getReturnType();

    int getStartIndex();

    /** The largest number of results, or {@link #ALL_RESULTS}. */
    int getMaxResults();
}
