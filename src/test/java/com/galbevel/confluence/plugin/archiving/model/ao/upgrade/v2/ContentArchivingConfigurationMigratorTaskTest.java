/*
 * Each test passes Host.boot a setup callback that writes legacy XStream XML into Bandana, and the
 * migration has run by the time boot returns. The first two tests then read the migrated rows,
 * either through the configuration screens or through ContentArchivingConfigurationManager. The
 * third test expects boot itself to fail with IllegalStateException, and it also calls the
 * integrity checker's two comparisons directly.
 */
package com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v2;

import static com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext.GLOBAL_CONTEXT;
import static com.galbevel.confluence.plugin.archiving.model.type.ContentArchivingStrategyType.COPY_AND_TRASH;
import static com.galbevel.confluence.plugin.archiving.model.type.ContentArchivingStrategyType.MOVE;
import static com.galbevel.confluence.plugin.archiving.model.type.ContentArchivingStrategyType.TRASH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.standin.Host;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.bandana.upgrade.ContentArchivingSettingsPre400;
import com.galbevel.confluence.plugin.archiving.model.bandana.upgrade.ContentArchivingSettingsPre410;
import com.galbevel.confluence.plugin.archiving.model.bandana.upgrade.ContentArchivingSettingsPre510;
import com.galbevel.confluence.plugin.archiving.model.bandana.upgrade.ContentArchivingSettingsPre620;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.support.StableXStream;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Model version 2: the configuration mapping, global configurations and space settings an older plug-in kept in
 * Bandana become CNTNT_ARCH_CONFIG rows, read by version marker and checked after the move.
 */
class ContentArchivingConfigurationMigratorTaskTest {

    /**
     * Shared prefix for the Bandana keys ("configurationMapping", "configuration.7",
     * "space.archivingSettings") and for the class names written into the stored XML.
     */
    private static final String NAME = "com.galbevel.confluence.plugin.archiving.";

    /** The settings as the plug-in stored them: XStream XML under its settings class name of that time. */
    private static String xml(Object settings, String storedClassName) {
        // String.replace swaps every occurrence of the current class name. For example,
        // ContentArchivingSettingsPre620's own name becomes NAME +
        // "model.ContentArchivingSettings", so the migrator meets the class name the plug-in once
        // stored.
        return new StableXStream().toXML(settings).replace(settings.getClass().getName(), NAME + storedClassName);
    }

    /** Creates the space and stores its settings under the oldest settings class name. */
    private static void store(Host host, String key, Object settings) {
        // The space is created first so its Bandana context refers to a space the migration can
        // find.
        host.run("space " + key + " Space " + key);
        // Space settings live in the space's own Bandana context, not in GLOBAL_CONTEXT, under a
        // single key shared by all spaces.
        host.getBean(BandanaManager.class).setValue(new ConfluenceBandanaContext(key), NAME + "space.archivingSettings",
                xml(settings, "model.ContentArchivingSettings"));
    }

    @Test
    void migratesTheConfigurationsOfBandana() throws Exception {
        // Three legacy objects: a named global configuration using TRASH, one that points at
        // global id 7, and space-owned settings with scheduled runs and a 30-day view alert.
        ContentArchivingSettingsPre620 strict = new ContentArchivingSettingsPre620();
        strict.setName("Strict");
        strict.setArchivingStrategyType(TRASH);
        ContentArchivingSettingsPre620 followsStrict = new ContentArchivingSettingsPre620();
        followsStrict.setGlobalConfigurationId(7);
        ContentArchivingSettingsPre620 own = new ContentArchivingSettingsPre620();
        own.setScheduledRunsEnabled(true);
        own.setPageViewAlertAge(30);
        HashMap<Long, Set<String>> mapping = new HashMap<>();
        // This mapping lists DOC under id 7, which is what lets DOC keep following Strict after
        // the move; the third test drops this mapping.
        mapping.put(7L, new HashSet<>(Set.of("DOC")));
        try (Host host = Host.boot(h -> {
            h.run("user admin admin");
            h.run("login admin");
            BandanaManager bandana = h.getBean(BandanaManager.class);
            bandana.setValue(GLOBAL_CONTEXT, NAME + "configurationMapping", new StableXStream().toXML(mapping));
            bandana.setValue(GLOBAL_CONTEXT, NAME + "configuration.7", xml(strict, "model.ContentArchivingSettings"));
            store(h, "DOC", followsStrict);
            store(h, "OPS", own);
        })) {
            // Strict was stored as configuration 7 but is listed as row 1, so the migrated row
            // takes a fresh id rather than the Bandana one.
            assertTrue(host.run("get /admin/plugins/archiving/configurations.action")
                    .contains("<tr><td>1</td><td>Strict</td>\n<td></td>\n<td>DOC </td>"));
            String doc = host.run("get /archiving/view-configuration.action key=DOC");
            // DOC holds no strategy of its own; TRASH is shown because DOC resolves to Strict
            // (#1).
            assertTrue(doc.contains("Follows the global configuration \"Strict\" (#1)") && doc.contains("<td>TRASH</td>"), doc);
            String ops = host.run("get /archiving/view-configuration.action key=OPS");
            // The alert age is rendered as "true (30 days)": enabled, with its age in days.
            assertTrue(ops.contains("Uses its own settings") && ops.contains("Scheduled runs</td><td>true")
                    && ops.contains("<td>true (30 days)</td>"), ops);
        }
    }

    /** Each version marker selects its settings form; a space not current is left out. */
    @Test
    void readsEachSettingsFormByItsVersionMarker() throws Exception {
        // One settings object per legacy form. v510 is stored twice: once under the newer class
        // name (space A) and once in a space later archived (E).
        ContentArchivingSettingsPre620 v510 = new ContentArchivingSettingsPre620();
        v510.setArchivingStrategyType(TRASH);
        ContentArchivingSettingsPre510 v410 = new ContentArchivingSettingsPre510();
        v410.setPageArchivingByViewAgeEnabled(true);
        v410.setPageArchivingViewAge(60);
        ContentArchivingSettingsPre410 v400 = new ContentArchivingSettingsPre410();
        v400.setPageViewAlertAge(70);
        v400.setPageArchivingActor("admin");
        ContentArchivingSettingsPre400 unmarked = new ContentArchivingSettingsPre400();
        unmarked.setBehaviour("lifecycle archiving");
        unmarked.setScheduledArchivingEnabled(true);
        unmarked.setExpiryAge(80);
        unmarked.setAutoArchivingAge(90);
        try (Host host = Host.boot(h -> {
            h.run("user admin admin");
            h.run("login admin");
            h.run("space A Space A");
            // Space A bypasses store() so its XML carries "model.bandana.ContentArchivingSettings"
            // as the class name, while B to E carry the oldest name.
            h.getBean(BandanaManager.class).setValue(new ConfluenceBandanaContext("A"), NAME + "space.archivingSettings",
                    xml(v510, "model.bandana.ContentArchivingSettings"));
            store(h, "B", v410);
            store(h, "C", v400);
            store(h, "D", unmarked);
            store(h, "E", v510);
            // E is archived only after its settings are stored, so the Bandana data exists but the
            // space is no longer current.
            h.getBean(SpaceManager.class).getSpace("E").setSpaceStatus(SpaceStatus.ARCHIVED);
        })) {
            ContentArchivingConfigurationManager configs = host.getBean(ContentArchivingConfigurationManager.class);
            assertEquals(TRASH, configs.findSpaceScopedConfiguration("A").getArchivingStrategyType());
            ContentArchivingConfiguration b = configs.findSpaceScopedConfiguration("B");
            // No strategy was set on v410, yet the row comes out as COPY_AND_TRASH; C (the Pre410
            // form) comes out as MOVE. The strategy therefore follows from the form that was read.
            assertEquals(COPY_AND_TRASH, b.getArchivingStrategyType());
            assertTrue(b.isPageArchivingByViewAgeEnabled());
            assertEquals(60, b.getPageArchivingViewAge());
            ContentArchivingConfiguration c = configs.findSpaceScopedConfiguration("C");
            assertEquals(MOVE, c.getArchivingStrategyType());
            assertEquals(70, c.getPageViewAlertAge());
            assertEquals("admin", c.getPageArchivingActor());
            ContentArchivingConfiguration d = configs.findSpaceScopedConfiguration("D");
            // The unmarked form's scheduled archiving, expiry age 80 and auto-archiving age 90
            // turn into global runs, expiration tracking by age and label at 80, and archiving by
            // age and label at 90. View tracking stays off.
            assertTrue(d.isGlobalRunsEnabled());
            assertFalse(d.isPageViewTrackingByAgeEnabled());
            assertTrue(d.isPageExpirationTrackingByAgeEnabled() && d.isPageExpirationTrackingByLabelEnabled());
            assertEquals(80, d.getPageExpirationAlertAge());
            assertTrue(d.isPageArchivingByAgeEnabled() && d.isPageArchivingByLabelEnabled());
            assertEquals(90, d.getPageArchivingAge());
            // A configuration without an id means no row was stored for E.
            assertNull(configs.findSpaceScopedConfiguration("E").getId());
        }
    }

    /**
     * The check after the move refuses a space whose settings follow a configuration the mapping does not list
     * (the old resolution reads that configuration, the new one the space's own), and any migrated row whose scope
     * differs from its source.
     */
    @Test
    void integrityCheckRefusesWhatDiffers() throws Exception {
        ContentArchivingSettingsPre620 followsUnmapped = new ContentArchivingSettingsPre620();
        // Global id 9 appears in no mapping, so the old resolution and the new one disagree for
        // DOC.
        followsUnmapped.setGlobalConfigurationId(9);
        // close() sits inside the lambda so a host that did boot is still shut down before
        // assertThrows reports the result.
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> Host.boot(h -> {
            h.run("user admin admin");
            h.run("login admin");
            store(h, "DOC", followsUnmapped);
        }).close());
        // The exact message is pinned: the migrated value is printed first, the legacy value
        // second, each in angle brackets.
        assertEquals("Data integrity error in migrated archiving configuration: <Unnamed> does not equal to <null>",
                refused.getMessage());

        ContentArchivingSettingsPre620 legacy = new ContentArchivingSettingsPre620();
        // The checker is then called directly: default legacy settings against DOC's default
        // space-scoped configuration.
        ContentArchivingConfiguration ofDoc = ContentArchivingConfiguration.createDefault("DOC");
        // A space-scoped configuration is refused where a global one is compared.
        assertThrows(IllegalStateException.class,
                () -> ContentArchivingConfigurationMigrationIntegrityChecker.compareGlobalConfigs(legacy, ofDoc));
        // The scope key "OPS" differs from the configuration's own scope DOC, so the comparison
        // throws.
        assertThrows(IllegalStateException.class,
                () -> ContentArchivingConfigurationMigrationIntegrityChecker.compareSpaceScopedConfigs("OPS", legacy, ofDoc, null));
        // Same scope, but a global configuration id of 1 is passed while the legacy settings name
        // none, which is also refused.
        assertThrows(IllegalStateException.class,
                () -> ContentArchivingConfigurationMigrationIntegrityChecker.compareSpaceScopedConfigs("DOC", legacy, ofDoc, 1));
    }
}
