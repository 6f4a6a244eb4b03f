package com.galbevel.confluence.plugin.archiving.util;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;

import java.util.Comparator;

/**
 * Orders by creation date when both have one; otherwise it falls back to comparing ids.
 */
public abstract class AbstractCreationOrderComparator<T extends ConfluenceEntityObject> implements Comparator<T> {
	@Override
	public int compare(T o1, T o2) {
		if (o1.getCreationDate() != null && o2.getCreationDate() != null)
			return o1.getCreationDate().compareTo(o2.getCreationDate());
		return ModelUtils.compareLongs(o1.getId(), o2.getId());
	}
}
