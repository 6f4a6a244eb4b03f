package com.galbevel.confluence.plugin.archiving.util;

import com.atlassian.confluence.spaces.Space;
import com.google.common.base.Predicate;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleLabelHelper;

/**
 * Evaluates to {@code true} if supplied space is global, non-archived space,
 * which is not blacklisted.
 */
public class NonBlacklistedGlobalFreshSpacePredicate extends GlobalFreshSpacePredicate implements Predicate<Space> {
	/**
	 * Hides the parent's INSTANCE, so callers get the blacklist check only through this class
	 * name.
	 */
	public static final NonBlacklistedGlobalFreshSpacePredicate INSTANCE = new NonBlacklistedGlobalFreshSpacePredicate();

	@Override
	public boolean apply(Space space) {
		// The parent check runs first, so the blacklist lookup happens only for global fresh
		// spaces.
		return super.apply(space) &&
				!ContentLifecycleLabelHelper.isBlacklistedSpace(space);
	}
}
