package com.galbevel.confluence.plugin.archiving.web;

import static com.galbevel.confluence.plugin.archiving.web.ArchivingConfigurationsTest.bootAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.standin.Host;

import org.junit.jupiter.api.Test;

/**
 * The permission tiers of the archiving actions (AbstractArchivingAction.isPermitted): global scope needs a wiki
 * administrator; trusted methods in a space need a space administrator in the trusted group; other space methods a
 * space administrator.
 */
class PermissionTiersTest {

	private static final String VIEW = "get /archiving/view-configuration.action key=SAM";
	private static final String EDIT = "get /archiving/edit-configuration.action key=SAM";
	private static final String SAVE = "post /archiving/save-configuration.action key=SAM atl_token=t pageArchivingAge=9";

	/** Sets the trusted group as admin, then acts as sam, the administrator of space SAM only. */
	private static void trust(Host host, String group) {
		host.run("login admin");
		host.run("post /admin/plugins/archiving/save-global-settings.action" + (group == null ? "" : " trustedGroup=" + group));
		host.run("login sam");
	}

	private static String results(Host host, String... lines) {
		StringBuilder out = new StringBuilder();
		for (String line : lines) {
			String answer = host.run(line);
			out.append(answer.startsWith("permission denied") ? "denied" : answer.substring(0, answer.indexOf('\n')))
					.append(';');
		}
		return out.toString();
	}

	@Test
	void spaceAdministratorOutsideTheTrustedGroupMayOnlyView() throws Exception {
		try (Host host = bootAsAdmin("DOC")) {
			host.run("user sam");
			host.run("login sam");
			host.run("space SAM Sam");

			trust(host, "confluence-administrators");
			assertEquals("result: view;denied;denied;", results(host, VIEW, EDIT, SAVE));
			trust(host, "confluence-users");
			assertEquals("result: view;result: input;result: success;", results(host, VIEW, EDIT, SAVE));
			// No trusted group, or one that does not exist: every space administrator is trusted.
			trust(host, "no-such-group");
			assertEquals("result: input;", results(host, EDIT));
			trust(host, null);
			assertEquals("result: input;", results(host, EDIT));
		}
	}

	@Test
	void othersSpacesAndGlobalScreensNeedMore() throws Exception {
		try (Host host = bootAsAdmin("DOC")) {
			host.run("user sam");
			host.run("login sam");
			host.run("space SAM Sam");
			String global = results(host, "get /archiving/view-configuration.action key=DOC",
					"get /admin/plugins/archiving/configurations.action",
					"get /admin/plugins/archiving/edit-configuration.action",
					"post /admin/plugins/archiving/save-global-settings.action trustedGroup=confluence-users",
					"get /admin/plugins/archiving/space-blacklist.action",
					"get /admin/plugins/archiving/notification-templates.action");
			assertEquals("denied;denied;denied;denied;denied;denied;", global);
			// The wiki administrator passes everywhere, space screens included.
			host.run("login admin");
			assertTrue(results(host, EDIT, "get /admin/plugins/archiving/configurations.action")
					.equals("result: input;result: success;"));
		}
	}
}
