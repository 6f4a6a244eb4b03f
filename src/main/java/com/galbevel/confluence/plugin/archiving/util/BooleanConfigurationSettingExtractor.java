/*
 * Reads one boolean setting from a content archiving configuration and can be implemented by a
 * lambda or method reference.
 */
package com.galbevel.confluence.plugin.archiving.util;

import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;

@FunctionalInterface
public interface BooleanConfigurationSettingExtractor {
    boolean extract(ContentArchivingConfiguration contentArchivingConfiguration);
}
