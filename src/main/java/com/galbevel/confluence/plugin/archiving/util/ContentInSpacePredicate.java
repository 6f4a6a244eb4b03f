package com.galbevel.confluence.plugin.archiving.util;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.google.common.base.Predicate;

/**
 * Evaluates to {@code true} if supplied content is in space with key specified
 * in constructor.
 */
public class ContentInSpacePredicate implements Predicate<SpaceContentEntityObject> {
	/**
	 * Must be non-null, because apply calls equals on it.
	 */
	private String spaceKey;

	public ContentInSpacePredicate(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	@Override
	public boolean apply(SpaceContentEntityObject page) {
		// Case-sensitive match; content with a null space key yields false.
		return spaceKey.equals(page.getSpaceKey());
	}
}
