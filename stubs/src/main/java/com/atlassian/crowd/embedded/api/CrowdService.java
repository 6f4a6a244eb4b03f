package com.atlassian.crowd.embedded.api;

/**
 * Stand-in of the host: the embedded Crowd directory service, here only its search.
 */
public interface CrowdService {

    /**
     * The users or groups matching the query, sorted by name, from its start index, at most its maximum
     * results; as names when the return type is String, else as the entities.
     */
    <T> Iterable<T> search(Query<T> query);
}
