/*
 * Function that reads a list-of-strings setting from a content archiving configuration.
 */
package com.galbevel.confluence.plugin.archiving.util;

import com.google.common.base.Function;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;

import java.util.List;

public interface StringListSettingExtractor extends Function<ContentArchivingConfiguration, List<String>> {
}
