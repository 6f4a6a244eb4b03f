package com.atlassian.confluence.spaces;

import com.atlassian.user.User;

import java.util.List;

/**
 * Stand-in of the host: creates, finds, saves and archives spaces.
 */
public interface SpaceManager {

    /** The space with this key (compared ignoring case), or null. */
    Space getSpace(String spaceKey);

    void saveSpace(Space space);

    List<Space> getAllSpaces(SpacesQuery query);

    List<Space> getAllSpaces();

    /** The spaces meeting the query, in batches. */
    Iterable<List<Space>> getSpaces(SpacesQuery query);

    /** Creates a global space with its description and home page; fires SpaceCreateEvent. */
    Space createSpace(String key, String name, String description, User creator);

    /** Sets the space's status to ARCHIVED. */
    void archiveSpace(Space space);
}
