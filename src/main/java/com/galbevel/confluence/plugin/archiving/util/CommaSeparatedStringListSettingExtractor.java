/*
 * Base for list extractors whose setting is stored as one comma-separated string.
 */
package com.galbevel.confluence.plugin.archiving.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class CommaSeparatedStringListSettingExtractor implements StringListSettingExtractor {
	protected List<String> toList(String setting) {
		// A null setting gives an empty list; "a,b" gives ["a", "b"] as a fixed-size list.
		return setting != null ? Arrays.asList(setting.split(",")) : Collections.<String> emptyList();
	}
}
