package com.galbevel.confluence.plugin.archiving.util;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;

import java.util.Comparator;

/**
 * Orders by creation date when o1 has one; only when o1's creation date is null does it fall back
 * to comparing ids.
 */
public abstract class AbstractCreationOrderComparator<T extends ConfluenceEntityObject> implements Comparator<T> {
	@Override
	public int compare(T o1, T o2) {
		// When o1 has a date, o2's creation date is the one it is compared against.
		if (o1.getCreationDate() != null)
			return o1.getCreationDate().compareTo(o2.getCreationDate());
		return ModelUtils.compareLongs(o1.getId(), o2.getId());
	}
}
