package com.galbevel.confluence.plugin.archiving.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.google.common.base.Predicate;

/**
 * Evaluates to {@code true} if title of the checked content is identical to title of
 * content specified in predicate constructor.
 */
public class ContentTitleEqualsPredicate implements Predicate<ContentEntityObject> {
	/**
	 * Its title must be non-null, because apply calls equals on it.
	 */
	private ContentEntityObject ceo;

	public ContentTitleEqualsPredicate(ContentEntityObject ceo) {
		this.ceo = ceo;
	}

	@Override
	public boolean apply(ContentEntityObject otherCeo) {
		// Exact, case-sensitive match; a null title on the checked content yields false.
		return ceo.getTitle().equals(otherCeo.getTitle());
	}
}
