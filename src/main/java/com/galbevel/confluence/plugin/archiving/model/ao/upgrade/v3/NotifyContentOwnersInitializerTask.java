/*
 * Active Objects upgrade task for model version 3. It migrates the ContentArchivingConfigurationAo
 * entity, then loads every stored archiving configuration through
 * ContentArchivingConfigurationManager. Each configuration is saved with its three
 * owner-notification flags (page view, expiration, archiving) set to false. upgrade() receives
 * only the ActiveObjects handle, so the space manager the manager needs is fetched from the Spring
 * container. Any runtime failure is logged and rethrown.
 */
package com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v3;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentArchivingConfigurationAo;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyContentOwnersInitializerTask implements ActiveObjectsUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(NotifyContentOwnersInitializerTask.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(final ModelVersion modelVersion, final ActiveObjects ao) {
        try {
            log.info("Initializing content owner notification settings in content archiving configurations");

            // Migrating first brings the table schema up to the current entity definition before
            // the manager reads or writes any rows.
            ao.migrate(ContentArchivingConfigurationAo.class);
            log.info("ContentArchivingConfigurationAo entity migrated");

            SpaceManager spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager", SpaceManager.class);
            ContentArchivingConfigurationManager manager = new ContentArchivingConfigurationManager(ao, spaceManager);

            log.info("Updating content archiving configurations");
            List<ContentArchivingConfiguration> configurations = manager.findAllConfigurations();
            for (ContentArchivingConfiguration configuration : configurations) {
                // Existing rows get an explicit false for each flag rather than whatever the new
                // columns hold after migration.
                configuration.setNotifyOwnersOnPageView(false);
                configuration.setNotifyOwnersOnPageExpiration(false);
                configuration.setNotifyOwnersOnPageArchiving(false);
                manager.saveConfiguration(configuration);
            }

            log.info(String.format("%d content archiving configurations were updated successfully", configurations.size()));

        } catch (RuntimeException ex) {
            log.error("Failed to initialize content owner notification settings", ex);
            // Rethrown after logging so the failure still reaches the caller of upgrade().
            throw ex;
        }
    }

}
