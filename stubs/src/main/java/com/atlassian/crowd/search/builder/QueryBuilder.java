/*
 * Checks that a return type and entity kind are given, and that the start index and maximum are
 * not negative (except ALL_RESULTS). It then wraps all five arguments in an immutable query value.
 */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;

/**
 * Stand-in of the host: builds Crowd search queries.
 */
public class QueryBuilder {

    private QueryBuilder() {
    }

    /**
     * A query for the entities of the given kind matching the restriction, returned as returnType (String
     * gives names), from startIndex, at most maxResults ({@link Query#ALL_RESULTS} for no limit).
     */
    public static <T> Query<T> queryFor(Class<T> returnType, EntityDescriptor entity, SearchRestriction restriction,
                                        int startIndex, int maxResults) {
        if (returnType == null || entity == null) {
            throw new IllegalArgumentException("returnType and entity are required");
        }
        if (startIndex < 0 || (maxResults < 0 && maxResults != Query.ALL_RESULTS)) {
            throw new IllegalArgumentException("Bad result window: " + startIndex + ", " + maxResults);
        }
        return new SimpleQuery<>(returnType, entity, restriction, startIndex, maxResults);
    }

    /** Stand-in of the host: the query value the builder makes. */
    private static final class SimpleQuery<T> implements Query<T> {

        private final Class<T> returnType;
        private final EntityDescriptor entityDescriptor;
        private final SearchRestriction searchRestriction;
        private final int startIndex;
        private final int maxResults;

        SimpleQuery(Class<T> returnType, EntityDescriptor entityDescriptor, SearchRestriction searchRestriction,
                    int startIndex, int maxResults) {
            this.returnType = returnType;
            this.entityDescriptor = entityDescriptor;
            this.searchRestriction = searchRestriction;
            this.startIndex = startIndex;
            this.maxResults = maxResults;
        }

        @Override
        public EntityDescriptor getEntityDescriptor() {
            return entityDescriptor;
        }

        @Override
        public SearchRestriction getSearchRestriction() {
            return searchRestriction;
        }

        @Override
        public Class<T> getReturnType() {
            return returnType;
        }

        @Override
        public int getStartIndex() {
            return startIndex;
        }

        @Override
        public int getMaxResults() {
            return maxResults;
        }

        @Override
        public String toString() {
            return entityDescriptor + " where " + searchRestriction + " [" + startIndex + ", " + maxResults + "]";
        }
    }
}
