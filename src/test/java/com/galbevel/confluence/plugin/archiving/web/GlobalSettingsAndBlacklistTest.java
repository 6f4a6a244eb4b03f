/*
 * Checks the global settings page and the space blacklist through the shared host helpers. Saving
 * the settings with a default global configuration makes spaces created afterwards resolve to it,
 * while earlier spaces keep what they had. The blacklist page writes or removes the noarchive
 * label on each space's description. That label takes the space out of the apply page, its menu
 * link and the start of a run.
 */
package com.galbevel.confluence.plugin.archiving.web;

import static com.galbevel.confluence.plugin.archiving.web.ArchivingConfigurationsTest.addGlobal;
import static com.galbevel.confluence.plugin.archiving.web.ArchivingConfigurationsTest.bootAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.standin.Host;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.persistence.GlobalSettingsManager;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Global settings with the default configuration a new space gets (ManageGlobalSettingsAction and the listener's
 * onSpaceCreate), and the space blacklist kept as the noarchive space label (ManageSpaceBlacklistAction).
 */
class GlobalSettingsAndBlacklistTest {

	private static final String ADMIN = "/admin/plugins/archiving/";

	/**
	 * Reads the labels of the space's description as a list string such as [noarchive], so it can
	 * be compared directly.
	 */
	private static String spaceLabels(Host host, String key) {
		return host.getBean(SpaceManager.class).getSpace(key).getDescription().getLabels().stream().map(Label::getName)
				.collect(Collectors.toList()).toString();
	}

	@Test
	void savesSettingsAndGivesANewSpaceTheDefaultConfiguration() throws Exception {
		try (Host host = bootAsAdmin("OLD")) {
			addGlobal(host, "Strict");
			// The trusted group and default configuration 1 are saved together, and the redirect
			// carries saved=true.
			String out = host.run("post " + ADMIN + "save-global-settings.action trustedGroup=confluence-users"
					+ " defaultGlobalConfigurationId=1");
			assertTrue(out.contains("redirect: " + ADMIN + "global-settings.action?saved=true"), out);
			String view = host.run("get " + ADMIN + "global-settings.action saved=true");
			assertTrue(view.contains("Settings saved.") && view.contains("value=\"confluence-users\"")
					&& view.contains("<option value=\"1\" selected>Strict</option>"), view);

			host.run("space NEW Newcomer");
			ContentArchivingConfigurationManager manager = host.getBean(ContentArchivingConfigurationManager.class);
			// NEW is created after the save and so resolves to Strict.
			assertEquals("Strict", manager.findResolvedConfiguration("NEW").getName());
			// OLD existed before the default was set and resolves to a configuration with no name.
			assertNull(manager.findResolvedConfiguration("OLD").getName());

			// A save binds only what is posted: the rest returns to its default (no default configuration).
			host.run("post " + ADMIN + "save-global-settings.action trustedGroup=confluence-users");
			assertNull(host.getBean(GlobalSettingsManager.class).getGlobalSettings().getDefaultGlobalConfigurationId());
			host.run("space LATE Latecomer");
			// LATE, created after the default was cleared, gets no global configuration.
			assertNull(manager.findResolvedConfiguration("LATE").getName());
		}
	}

	@Test
	void blacklistsTickedSpacesByTheirLabelAndTakesThemOutOfListsAndRuns() throws Exception {
		try (Host host = bootAsAdmin("DOC", "ENG")) {
			addGlobal(host, "Strict");
			// Only ENG is ticked.
			String out = host.run("post " + ADMIN + "save-space-blacklist.action selectedSpaceKeys=ENG");
			assertTrue(out.contains("redirect: " + ADMIN + "space-blacklist.action"), out);
			// ENG carries only the noarchive label, and DOC carries none.
			assertEquals("[noarchive]", spaceLabels(host, "ENG"));
			assertEquals("[]", spaceLabels(host, "DOC"));
			String view = host.run("get " + ADMIN + "space-blacklist.action");
			// The page ticks each blacklisted space from its label.
			assertTrue(view.contains("value=\"ENG\" checked") && view.contains("value=\"DOC\"></td>"), view);

			// ENG drops out of the spaces offered for applying a configuration, its menu loses the
			// start link, and a direct start request is denied.
			assertFalse(host.run("get " + ADMIN + "apply-configuration.action id=1").contains("(ENG)"));
			assertFalse(host.run("menu ENG").contains("/archiving/start-archiving.action?key=ENG"));
			assertEquals("permission denied", host.run("get /archiving/start-archiving.action key=ENG").trim());

			// Nothing ticked: every space comes off the blacklist.
			host.run("post " + ADMIN + "save-space-blacklist.action");
			// The empty post removed ENG's label, so ENG returns to the apply list and its menu.
			assertEquals("[]", spaceLabels(host, "ENG"));
			assertTrue(host.run("get " + ADMIN + "apply-configuration.action id=1").contains("(ENG)"));
			assertTrue(host.run("menu ENG").contains("/archiving/start-archiving.action?key=ENG"));
		}
	}
}
