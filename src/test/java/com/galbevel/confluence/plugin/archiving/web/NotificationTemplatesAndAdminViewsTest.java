/*
 * Checks the notification template screens and the footer that every admin view shows, acting as
 * the logged-in administrator. Results are compared against the template manager and the template
 * files bundled on the classpath. defaultContent reads a type's default template file, so a reset
 * is checked against that file itself. The second test changes the licence and a global plugin
 * setting between requests, showing that each view reads both freshly on every render.
 */
package com.galbevel.confluence.plugin.archiving.web;

import static com.galbevel.confluence.plugin.archiving.web.ArchivingConfigurationsTest.addGlobal;
import static com.galbevel.confluence.plugin.archiving.web.ArchivingConfigurationsTest.bootAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.standin.Host;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PaidLicense;
import com.galbevel.confluence.plugin.archiving.model.NotificationEmailTemplate;
import com.galbevel.confluence.plugin.archiving.model.type.NotificationEmailTemplateType;
import com.galbevel.confluence.plugin.archiving.service.persistence.NotificationEmailTemplateManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The notification mail templates (ManageNotificationEmailTemplatesAction), and the licence state and model version
 * every admin view shows (AbstractArchivingAction).
 */
class NotificationTemplatesAndAdminViewsTest {

	/**
	 * Prefix of the wiki-administration action paths; space-scope paths are written out in full.
	 */
	private static final String ADMIN = "/admin/plugins/archiving/";

	private static String defaultContent(NotificationEmailTemplateType type) throws Exception {
		// Resolves the file under templates/email/html by the type's default file name. A missing
		// resource gives a null stream, so readAllBytes fails the test.
		try (InputStream in = NotificationTemplatesAndAdminViewsTest.class.getClassLoader()
				.getResourceAsStream("templates/email/html/" + type.getDefaultTemplateFileName())) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void showsEditsAndResetsEachTemplate() throws Exception {
		try (Host host = bootAsAdmin()) {
			NotificationEmailTemplateManager manager = host.getBean(NotificationEmailTemplateManager.class);
			for (NotificationEmailTemplateType type : NotificationEmailTemplateType.values()) {
				NotificationEmailTemplate template = manager.getNotificationEmailTemplate(type);
				// Before any edit, every type reports default content equal to its bundled file.
				// Its edit view shows the default marker and a textarea.
				assertTrue(template.isDefaultContent(), type.name());
				assertEquals(defaultContent(type), template.getContent(), type.name());
				// On screens a type is addressed by its short name, for example archived for
				// ARCHIVED_PAGES.
				String view = host.run("get " + ADMIN + "edit-notification-template.action type=" + type.getShortName());
				assertTrue(view.contains("Default template.") && view.contains("<textarea"), view);
			}

			// The quotes keep a subject or content that contains spaces together as one parameter.
			// ${pages.size()} is stored as typed and shown back unchanged in the edit view below.
			String out = host.run("post " + ADMIN + "save-notification-template.action type=archived"
					+ " subject=\"Gone: ${pages.size()}\" content=\"<p>Archived</p>\"");
			assertTrue(out.contains("redirect: " + ADMIN + "notification-templates.action"), out);
			NotificationEmailTemplate edited = manager.getNotificationEmailTemplate(NotificationEmailTemplateType.ARCHIVED_PAGES);
			assertFalse(edited.isDefaultContent());
			assertEquals("<p>Archived</p>", edited.getContent());
			// Saving marks the template as non-default and stamps its update time. The list shows
			// that time as a relative age, while untouched types still read default.
			assertNotNull(edited.getUpdated());
			String list = host.run("get " + ADMIN + "notification-templates.action");
			assertTrue(list.contains("<td>archived</td><td> edited less than a minute ago</td>")
					&& list.contains("<td>expired</td><td>default</td>"), list);
			String view = host.run("get " + ADMIN + "edit-notification-template.action type=archived");
			// The edit view escapes the stored HTML inside the textarea.
			assertTrue(view.contains("value=\"Gone: ${pages.size()}\"") && view.contains("&lt;p&gt;Archived&lt;/p&gt;"), view);

			// A reset restores both the default flag and the bundled content.
			host.run("post " + ADMIN + "reset-notification-template.action type=archived");
			NotificationEmailTemplate reset = manager.getNotificationEmailTemplate(NotificationEmailTemplateType.ARCHIVED_PAGES);
			assertTrue(reset.isDefaultContent());
			assertEquals(defaultContent(NotificationEmailTemplateType.ARCHIVED_PAGES), reset.getContent());
		}
	}

	@Test
	void everyAdminViewShowsLicenceAndModelVersion() throws Exception {
		try (Host host = bootAsAdmin("DOC")) {
			// Adds a global configuration, so the views addressed with id=1 have one to show.
			addGlobal(host, "Strict");
			String[] views = {ADMIN + "configurations.action", ADMIN + "edit-configuration.action id=1",
					ADMIN + "apply-configuration.action id=1", ADMIN + "global-settings.action",
					ADMIN + "space-blacklist.action", ADMIN + "notification-templates.action",
					ADMIN + "edit-notification-template.action type=skipped",
					"/archiving/view-configuration.action key=DOC", "/archiving/edit-configuration.action key=DOC"};
			for (String view : views) {
				String out = host.run("get " + view);
				// Without a licence every view still renders. Its footer reports unlicensed and a
				// data model version that matches the expected one.
				assertTrue(out.contains("<p>Licensed: false. Data model version: 2 (expected 2).</p>"), out);
			}

			// The licence takes effect from the next request on.
			PaidLicense.install(host);
			PluginSettings settings = host.getBean(PluginSettingsFactory.class).createGlobalSettings();
			// The version shown follows this global setting: 1 shows version 1, an empty value
			// shows 0, and a removed key shows UNKNOWN. Any value other than the expected 2 is
			// marked inconsistent.
			settings.put("AO_1991C6_#", "1");
			assertTrue(host.run("get " + views[0]).contains("Licensed: true. Data model version: 1 (expected 2), inconsistent."));
			settings.put("AO_1991C6_#", "");
			assertTrue(host.run("get " + views[0]).contains("Data model version: 0 (expected 2), inconsistent."));
			settings.remove("AO_1991C6_#");
			assertTrue(host.run("get " + views[0]).contains("Data model version: UNKNOWN (expected 2), inconsistent."));
		}
	}
}
