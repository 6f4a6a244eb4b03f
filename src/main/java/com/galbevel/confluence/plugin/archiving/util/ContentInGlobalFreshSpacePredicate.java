package com.galbevel.confluence.plugin.archiving.util;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.google.common.base.Predicate;

/**
 * Evaluates to {@code true} if supplied content is in global space, which
 * is not archived. Does not perform a check against blacklist mechanism.
 * <p>
 * Note: this predicate only uses currently set in-memory value of content's space and does
 * not try to automatically retrieve it.
 */
public class ContentInGlobalFreshSpacePredicate implements Predicate<SpaceContentEntityObject> {
	/**
	 * Holds no state, so one shared instance serves every caller.
	 */
	public static final ContentInGlobalFreshSpacePredicate INSTANCE = new ContentInGlobalFreshSpacePredicate();

	@Override
	public boolean apply(SpaceContentEntityObject contentEntityObject) {
		// Content whose space is not loaded counts as not in a global fresh space; no lookup is
		// made.
		return contentEntityObject.getSpace() != null && GlobalFreshSpacePredicate.INSTANCE.apply(contentEntityObject.getSpace());
	}
}
