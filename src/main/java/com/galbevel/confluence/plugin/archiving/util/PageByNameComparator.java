package com.galbevel.confluence.plugin.archiving.util;

import com.atlassian.confluence.pages.Page;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;

/**
 * Compares pages by:
 * <ol>
 *     <li>their title using {@link ModelUtils#safeCompareStrings}</li>
 *     <li>then if equal, by {@link com.galbevel.confluence.plugin.archiving.util.AbstractCreationOrderComparator#compare comparison method in its superclass}</li>
 * </ol>
 */
public class PageByNameComparator extends AbstractCreationOrderComparator<Page> {
	/**
	 * Same-titled pages fall through to creation order, so distinct pages rarely compare as 0 and
	 * do not collapse in sorted sets or maps.
	 */
	@Override
	public int compare(Page o1, Page o2) {
		int result = ModelUtils.safeCompareStrings(o1.getTitle(), o2.getTitle());
		if (result != 0)
			return result;
		return super.compare(o1, o2);
	}
}
