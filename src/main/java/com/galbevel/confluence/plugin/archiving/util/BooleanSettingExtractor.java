/*
 * Function that reads a single boolean setting from a content archiving configuration.
 */
package com.galbevel.confluence.plugin.archiving.util;

import com.google.common.base.Function;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;

public interface BooleanSettingExtractor extends Function<ContentArchivingConfiguration, Boolean> {
}
