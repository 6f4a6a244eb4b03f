package com.galbevel.confluence.plugin.archiving.model.ao.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.standin.Host;
import com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support.ContentArchivingEvent;
import com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support.ContentArchivingEventBandanaManager;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;

import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A fresh installation, with nothing in Bandana, upgrades to model version 2 with empty tables; a second load of
 * the plug-in runs no upgrade task again.
 */
class FreshInstallationUpgradeTest {

    @Test
    void upgradesToModelVersion2WithEmptyTablesAndOnlyOnce() throws Exception {
        try (Host host = Host.boot()) {
            host.run("user admin admin");
            host.run("login admin");
            ContentArchivingConfigurationManager configs = host.getBean(ContentArchivingConfigurationManager.class);
            String events = "get /admin/plugins/archiving/event-stream-page.action type=*";
            assertTrue(host.run("get /admin/plugins/archiving/configurations.action")
                    .contains("Data model version: 2 (expected 2)."));
            assertEquals(0, configs.findAllConfigurations().size());
            assertTrue(host.run(events).contains("\"eventDescriptions\" : [ ]"));

            // what the tasks would move, were they run again: a space and its event stream in Bandana
            host.run("space DOC Documentation");
            new ContentArchivingEventBandanaManager().createEvent(host.getBean(SpaceManager.class).getSpace("DOC"),
                    new ContentArchivingEvent(new Date(), 'A', "admin", "archived", Set.of(1L)));
            int rows = configs.findAllConfigurations().size();
            host.upgradeActiveObjects();
            assertEquals(rows, configs.findAllConfigurations().size());
            assertTrue(host.run(events).contains("\"eventDescriptions\" : [ ]"));
        }
    }
}
