/*
 * Lists the current global spaces of the instance, optionally filtered by a blacklist predicate,
 * and links a space to its archive space by appending fixed suffixes to its key and name.
 */
package com.galbevel.confluence.plugin.archiving.service.support;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.google.common.collect.Collections2;
import com.galbevel.confluence.plugin.archiving.util.NonBlacklistedGlobalFreshSpacePredicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SpaceHelper {

	private static Logger log = Logger.getLogger(SpaceHelper.class);

	public static final String ARCHIVE_SPACE_KEY_SUFFIX = "Archive";
	public static final String ARCHIVE_SPACE_NAME_SUFFIX = " (Archive)";

	private SpaceManager spaceManager;

	public SpaceHelper(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}

	/** Returns the key of the matching space as stored, or the given key if no space matches. */
	public String getCanonicalSpaceKey(String caseInsensitiveSpaceKey) {
		if (caseInsensitiveSpaceKey != null) {
			Space space = spaceManager.getSpace(caseInsensitiveSpaceKey);
			return space != null ? space.getKey() : caseInsensitiveSpaceKey;
		} else {
			return null;
		}
	}

	public List<Space> findNonBlacklistedGlobalFreshSpaces() {
		long start = System.currentTimeMillis();
		List<Space> spaces = findGlobalFreshSpaces();
		// Copying the filtered view into an ArrayList runs the predicate once per space and gives
		// a list that no longer depends on spaces.
		List<Space> filteredSpaces = new ArrayList<Space>(Collections2.filter(spaces, NonBlacklistedGlobalFreshSpacePredicate.INSTANCE));
		log.debug(String.format("%d non-blacklisted fresh global spaces (%d total) found in %d ms", filteredSpaces.size(), spaces.size(),
				System.currentTimeMillis() - start));
		return filteredSpaces;
	}

	public List<Space> findGlobalFreshSpaces() {
		// Restricting the query to the GLOBAL type and CURRENT status excludes personal spaces and
		// spaces with any other status.
		SpacesQuery spacesQuery = SpacesQuery.newQuery().withSpaceType(SpaceType.GLOBAL).withSpaceStatus(SpaceStatus.CURRENT).build();
		List<Space> spaces = new ArrayList<Space>();
		// Iterating the query result yields batches of spaces, and every batch is flattened into
		// one list.
		for (List<Space> spaceList : spaceManager.getSpaces(spacesQuery)) {
			spaces.addAll(spaceList);
		}
		return spaces;
	}

	public static String getArchiveSpaceKeyBySpaceKey(String spaceKey) {
		// For example, "DOC" gives "DOCArchive"; a null key gives "nullArchive" through string
		// concatenation.
		return spaceKey + ARCHIVE_SPACE_KEY_SUFFIX;
	}

	public static String getArchiveSpaceNameBySpaceName(String spaceName) {
		return spaceName + ARCHIVE_SPACE_NAME_SUFFIX;
	}

	public Space findArchiveSpaceByFreshSpace(String spaceKey) {
		// Returns null when no space has the derived archive key.
		return spaceManager.getSpace(getArchiveSpaceKeyBySpaceKey(spaceKey));
	}
}
