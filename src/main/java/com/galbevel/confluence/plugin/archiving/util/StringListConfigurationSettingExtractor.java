/*
 * Reads one setting held as a list of strings from a content archiving configuration and can be
 * implemented by a lambda or method reference.
 */
package com.galbevel.confluence.plugin.archiving.util;

import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;

import java.util.List;

@FunctionalInterface
public interface StringListConfigurationSettingExtractor {
    List<String> extract(ContentArchivingConfiguration contentArchivingConfiguration);
}
