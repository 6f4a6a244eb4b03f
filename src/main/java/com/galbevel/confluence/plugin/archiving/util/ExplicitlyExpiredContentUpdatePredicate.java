package com.galbevel.confluence.plugin.archiving.util;

import com.google.common.base.Predicate;
import com.galbevel.confluence.plugin.archiving.model.ContentUpdate;

/**
 * Evaluates to {@code true} if supplied {@link ContentUpdate} is marked as
 * explicitly expired.
 *
 */
public class ExplicitlyExpiredContentUpdatePredicate implements Predicate<ContentUpdate> {

	/**
	 * Looks only at the explicit-expiry flag, not at any dates.
	 */
	@Override
	public boolean apply(ContentUpdate contentUpdate) {
		return contentUpdate.isExplicitlyExpired();
	}

}
