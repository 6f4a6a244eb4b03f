package com.galbevel.confluence.plugin.archiving.util;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.google.common.base.Predicate;

/**
 * Evaluates to {@code true} if supplied space is global, non-archived space.
 * Does not perform a check against blacklist mechanism.
 */
public class GlobalFreshSpacePredicate implements Predicate<Space> {
	/**
	 * Holds no state, so one shared instance serves every caller.
	 */
	public static final GlobalFreshSpacePredicate INSTANCE = new GlobalFreshSpacePredicate();
	
	@Override
	public boolean apply(Space space) {
		// All three must hold. A global space whose key ends in "Archive" (case-sensitive) counts
		// as an archive space even when its status is not ARCHIVED.
		return space.isGlobal() &&
				!space.getKey().endsWith("Archive") &&
				!SpaceStatus.ARCHIVED.equals(space.getSpaceStatus());
	}
}
