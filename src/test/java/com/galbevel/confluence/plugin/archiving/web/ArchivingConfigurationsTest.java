/*
 * Drives the admin pages for global archiving configurations through a Host. The host is booted,
 * an admin and spaces are created, forms are posted as command strings and the rendered text is
 * read back. The tests cover the list, deletion, and applying a configuration to spaces. Global
 * configurations get ids 1, 2, 3 in the order addGlobal creates them, and every id= in the posts
 * relies on that.
 */
package com.galbevel.confluence.plugin.archiving.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.standin.Host;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Global configurations: the list with the spaces that use each one, refused and done deletes, and applying one to
 * chosen spaces (ManageArchivingConfigurationsAction, ApplyGlobalConfigurationAction).
 */
class ArchivingConfigurationsTest {

	private static final String ADMIN = "/admin/plugins/archiving/";

	/**
	 * The web tests start through this helper. It creates the admin and logs in before creating
	 * each space named "Space KEY", so every space is made by the logged-in admin.
	 */
	static Host bootAsAdmin(String... spaces) throws Exception {
		Host host = Host.boot();
		host.run("user admin admin");
		host.run("login admin");
		for (String key : spaces) {
			host.run("space " + key + " Space " + key);
		}
		return host;
	}

	/**
	 * The token t is posted so the save passes its token check; ConfigureArchivingActionTest shows
	 * that a save without it is refused.
	 */
	static void addGlobal(Host host, String name) {
		assertTrue(host.run("post " + ADMIN + "save-configuration.action atl_token=t name=" + name)
				.contains("result: success"));
	}

	private static List<String> globalNames(Host host) {
		return host.getBean(ContentArchivingConfigurationManager.class).findGlobalConfigurations().stream()
				.map(ContentArchivingConfiguration::getName).collect(Collectors.toList());
	}

	@Test
	void listsGlobalConfigurationsWithTheirSpaces() throws Exception {
		try (Host host = bootAsAdmin("DOC", "ENG")) {
			addGlobal(host, "Strict");
			// ENG is ticked before DOC, yet the list shows DOC ENG, with each key followed by a
			// space.
			host.run("post " + ADMIN + "save-apply-configuration.action id=1 selectedSpaceKeys=ENG selectedSpaceKeys=DOC");
			String out = host.run("get " + ADMIN + "configurations.action");
			assertTrue(out.contains("<td>Strict</td>") && out.contains("<td>DOC ENG </td>"), out);
		}
	}

	@Test
	void deletesOnlyAnUnusedNonDefaultConfiguration() throws Exception {
		try (Host host = bootAsAdmin("DOC")) {
			addGlobal(host, "Used");
			addGlobal(host, "Default");
			addGlobal(host, "Unused");
			host.run("post " + ADMIN + "save-apply-configuration.action id=1 selectedSpaceKeys=DOC");
			// Used (id 1) now has a space and Default (id 2) is the default, which leaves only
			// Unused (id 3) deletable.
			host.run("post " + ADMIN + "save-global-settings.action defaultGlobalConfigurationId=2");
			// A space on the blacklist still counts as a user of its configuration.
			host.run("post " + ADMIN + "save-space-blacklist.action selectedSpaceKeys=DOC");
			// Each delete, whether refused or done, redirects back to the list, so only the
			// remaining names tell them apart.
			for (int id = 1; id <= 3; id++) {
				String out = host.run("post " + ADMIN + "delete-configuration.action id=" + id);
				assertTrue(out.contains("redirect: " + ADMIN + "configurations.action"), out);
			}
			// Only Unused is gone. The names come back as Default then Used, not in creation
			// order.
			assertEquals(List.of("Default", "Used"), globalNames(host));
			String list = host.run("get " + ADMIN + "configurations.action");
			// The blacklisted DOC is left out of the spaces shown but counted among all users.
			assertTrue(list.contains("<td>Used</td>\n<td></td>\n<td></td>\n<td>1</td>"), list);
			assertTrue(list.contains("<td>Default</td>\n<td>yes</td>"), list);
		}
	}

	@Test
	void appliesAGlobalConfigurationToChosenSpaces() throws Exception {
		try (Host host = bootAsAdmin("DOC", "ENG", "OPS")) {
			addGlobal(host, "Loose");
			// OPS is made to follow Loose from its own space form before the apply page is opened.
			host.run("post /archiving/save-configuration.action key=OPS atl_token=t globalConfigurationId=1");
			String before = host.run("get " + ADMIN + "apply-configuration.action id=1");
			assertTrue(before.contains("value=\"DOC\"></td><td>Space DOC (DOC)</td><td>(own settings)</td>"), before);
			assertTrue(before.contains("value=\"OPS\" checked></td><td>Space OPS (OPS)</td><td>Loose</td>"), before);

			String out = host.run("post " + ADMIN + "save-apply-configuration.action id=1 selectedSpaceKeys=DOC");
			assertTrue(out.contains("redirect: " + ADMIN + "configurations.action"), out);
			ContentArchivingConfigurationManager manager = host.getBean(ContentArchivingConfigurationManager.class);
			assertEquals("Loose", manager.findResolvedConfiguration("DOC").getName());
			// ENG was never ticked and follows no global configuration, so its resolved
			// configuration has no name.
			assertEquals(null, manager.findResolvedConfiguration("ENG").getName());
			assertTrue(host.run("get /archiving/view-configuration.action key=DOC")
					.contains("Follows the global configuration \"Loose\" (#1)."));
			// Saving with no space ticked applies nothing.
			host.run("post " + ADMIN + "save-apply-configuration.action id=1");
			// OPS was left unticked in both saves and still resolves to configuration 1, so
			// applying did not detach it.
			assertEquals(1, manager.findResolvedConfiguration("OPS").getId());
		}
	}
}
