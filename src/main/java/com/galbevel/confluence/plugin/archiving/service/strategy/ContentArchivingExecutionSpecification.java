/*
 * Describes one archiving run: a configuration, the single fresh space to work in, and the fresh
 * pages to archive, each mapped to its PageArchiving. The constructor rejects a null space, a null
 * map, and any page whose space is not equal to the given space, so every key is known to belong
 * to that space. The configuration is not checked and may be null.
 */
package com.galbevel.confluence.plugin.archiving.service.strategy;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.PageArchiving;

import java.util.Map;

public class ContentArchivingExecutionSpecification {

	private ContentArchivingConfiguration configuration;
	private Space space;
	private final Map<Page, PageArchiving> freshPagesToArchive;

	public ContentArchivingExecutionSpecification(ContentArchivingConfiguration configuration, Space space, Map<Page, PageArchiving> freshPagesToArchive) {
		if (space == null) {
			throw new IllegalArgumentException("Space must not be null");
		}
		if (freshPagesToArchive == null) {
			throw new IllegalArgumentException("Map of fresh pages must not be null");
		}
		for (Page freshPage : freshPagesToArchive.keySet()) {
			if (!space.equals(freshPage.getSpace())) {
				throw new IllegalArgumentException("All fresh pages must belong to the same space");
			}
		}
		this.configuration = configuration;
		this.space = space;
		// The map is stored as given rather than copied, so later changes by the caller show
		// through.
		this.freshPagesToArchive = freshPagesToArchive;
	}

	public ContentArchivingConfiguration getConfiguration() {
		return configuration;
	}

	public Space getSpace() {
		return space;
	}

	public Map<Page, PageArchiving> getFreshPagesToArchive() {
		return freshPagesToArchive;
	}

	public boolean hasNoPagesToArchive() {
		return freshPagesToArchive.isEmpty();
	}

}
