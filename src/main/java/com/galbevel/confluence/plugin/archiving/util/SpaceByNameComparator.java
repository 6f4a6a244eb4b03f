package com.galbevel.confluence.plugin.archiving.util;

import com.atlassian.confluence.spaces.Space;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;

/**
 * Compares spaces by:
 * <ol>
 *     <li>their name using {@link ModelUtils#safeCompareStrings}</li>
 *     <li>then if equal, by {@link AbstractCreationOrderComparator#compare comparison method in its superclass}</li>
 * </ol>
 */
public class SpaceByNameComparator extends AbstractCreationOrderComparator<Space> {
	/**
	 * Same-named spaces fall through to creation order, so distinct spaces rarely compare as 0 in
	 * sorted sets or maps.
	 */
	@Override
	public int compare(Space o1, Space o2) {
		int result = ModelUtils.safeCompareStrings(o1.getName(), o2.getName());
		if (result != 0)
			return result;
		return super.compare(o1, o2);
	}
}
