/*
 * Loads and stores one global settings record through ActiveObjects. getGlobalSettings reads the
 * record in a transaction and, if none exists, persists the defaults through save and returns that
 * same default object without reading it back. save updates the existing record or inserts a new
 * one, and returns its ID. Both rely on findGlobalSettingsAo, which picks the lowest ID when
 * several rows exist.
 */
package com.galbevel.confluence.plugin.archiving.service.persistence;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.galbevel.confluence.plugin.archiving.model.GlobalSettings;
import com.galbevel.confluence.plugin.archiving.model.ao.GlobalSettingsAo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global settings manager class.
 *
 */
public class GlobalSettingsManager_ {

    private static Logger log = LoggerFactory.getLogger(GlobalSettingsManager_.class);

    private ActiveObjects ao;

    public GlobalSettingsManager_(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Retrieves the global settings for Content Archiving. It creates and returns the default global settings
     * if the settings were not configured yet.
     */
    public GlobalSettings getGlobalSettings() {
        return ao.executeInTransaction(() -> {
            Optional<GlobalSettingsAo> globalSettingsAoOption = findGlobalSettingsAo();

            if (!globalSettingsAoOption.isPresent()) {
                GlobalSettings globalSettings = GlobalSettings.createDefault();
                // This runs inside the surrounding transaction, so the lookup and the insert
                // happen as one unit.
                save(globalSettings);
                return globalSettings;
            }

            return GlobalSettings.fromAo(globalSettingsAoOption.get());
        });
    }

    public int save(GlobalSettings settings) {
        return ao.executeInTransaction(() -> {
            GlobalSettingsAo globalSettingsAo;
            Optional<GlobalSettingsAo> globalSettingsAoOption = findGlobalSettingsAo();

            if (!globalSettingsAoOption.isPresent()) {
                // The keys are column names, so ao.create fills both fields when it inserts the
                // row.
                Map<String, Object> params = new HashMap<>();
                params.put("TRUSTED_GROUP", settings.getTrustedGroup());
                params.put("DEFAULT_GLOBAL_CONFIG_ID", settings.getDefaultGlobalConfigurationId());

                globalSettingsAo = ao.create(GlobalSettingsAo.class, params);
            } else {
                globalSettingsAo = globalSettingsAoOption.get();
                globalSettingsAo.setTrustedGroup(settings.getTrustedGroup());
                globalSettingsAo.setDefaultGlobalConfigurationId(settings.getDefaultGlobalConfigurationId());
                // The setters change only the entity in memory, and this save() call is what
                // writes them to the row.
                globalSettingsAo.save();
            }

            // If there are duplicate rows, this is the lowest ID, because the lookup returns that
            // row.
            return globalSettingsAo.getID();
        });
    }

    private Optional<GlobalSettingsAo> findGlobalSettingsAo() {
        // Rows with IDs 5, 2 and 9 are sorted to 2, 5, 9. Row 2 is returned, and the warning
        // reports a count of 3.
        List<GlobalSettingsAo> globalSettingsAos = Arrays.asList(ao.find(GlobalSettingsAo.class));

        if (globalSettingsAos.isEmpty()) {
            return Optional.empty();
        } else if (globalSettingsAos.size() > 1) {
            globalSettingsAos.sort(SETTINGS_AO_BY_ID_ASC_COMPARATOR);

            log.warn(String.format("%d global settings found, using the oldest one. " +
                    "Open a support ticket at: https://support.example", globalSettingsAos.size()));
        }

        // This is reached only when there is at least one row. A single row is returned without
        // sorting.
        return Optional.ofNullable(globalSettingsAos.get(0));
    }

    private static Comparator<GlobalSettingsAo> SETTINGS_AO_BY_ID_ASC_COMPARATOR = new Comparator<GlobalSettingsAo>() {
        @Override
        public int compare(GlobalSettingsAo o1, GlobalSettingsAo o2) {
            // Integer.compare avoids the overflow that comparing by subtracting the IDs could
            // cause.
            return Integer.compare(o1.getID(), o2.getID());
        }
    };
}
