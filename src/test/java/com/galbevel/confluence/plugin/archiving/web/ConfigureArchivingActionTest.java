/*
 * Drives ConfigureArchivingAction through the shared host helpers. It covers the edit form for a
 * new global configuration, a space configuration addressed by key, the save that binds posted
 * fields into the stored configuration, and the token check that refuses a save. Saved values are
 * read back from ContentArchivingConfigurationManager and from the rendered edit and view pages.
 */
package com.galbevel.confluence.plugin.archiving.web;

import static com.galbevel.confluence.plugin.archiving.web.ArchivingConfigurationsTest.addGlobal;
import static com.galbevel.confluence.plugin.archiving.web.ArchivingConfigurationsTest.bootAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.standin.Host;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.type.ContentArchivingStrategyType;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * One archiving configuration, global (id) or per space (key): the form, the save and its token check
 * (ConfigureArchivingAction).
 */
class ConfigureArchivingActionTest {

	private static final String ADMIN = "/admin/plugins/archiving/";

	@Test
	void savesAGlobalConfigurationAndEditsItById() throws Exception {
		try (Host host = bootAsAdmin()) {
			host.run("user sam");
			// Without an id or key, the form is for a new global configuration and the result is
			// input.
			String form = host.run("get " + ADMIN + "edit-configuration.action");
			assertTrue(form.contains("result: input") && form.contains("(global)"), form);
			// The actor list comes from the base class's helper, which this action must set too.
			assertTrue(form.contains("<option value=\"admin\">admin</option>"), form);
			assertFalse(form.contains("No user account can act"), form);

			// The name and supervisor values are posted with surrounding spaces, and the
			// supervisors include an empty entry and sam twice.
			host.run("post " + ADMIN + "save-configuration.action atl_token=t name=\" Strict \" baseBehaviour=globalRunsEnabled"
					+ " pageArchivingBehaviour=pageArchivingByAgeEnabled pageArchivingBehaviour=archivingReasonRequired"
					+ " pageArchivingAge=30 archivingStrategyType=TRASH supervisorsOnPageArchiving=\" sam,,admin,sam \""
					+ " pageArchivingActor=admin");
			// The first global configuration saved gets id 1.
			ContentArchivingConfiguration saved = host.getBean(ContentArchivingConfigurationManager.class)
					.findGlobalConfiguration(1);
			assertEquals("Strict", saved.getName());
			// A global configuration has no space key.
			assertNull(saved.getSpaceKey());
			assertTrue(saved.isGlobalRunsEnabled() && saved.isPageArchivingByAgeEnabled() && saved.isArchivingReasonRequired());
			// Behaviours of a posted group that were left unticked are cleared.
			assertFalse(saved.isArchiveSpaceHidden() || saved.isPageArchivingOperatorAnd());
			assertEquals(30, saved.getPageArchivingAge());
			assertEquals(ContentArchivingStrategyType.TRASH, saved.getArchivingStrategyType());
			// Supervisors come back trimmed, without the empty entry or the duplicate, and in the
			// order admin, sam rather than as posted.
			assertEquals("admin,sam", saved.getSupervisorsOnPageArchiving());
			assertEquals("admin", saved.getPageArchivingActor());

			String edit = host.run("get " + ADMIN + "edit-configuration.action id=1");
			// The edit form is filled from the stored configuration, with the trimmed name and the
			// TRASH option selected.
			assertTrue(edit.contains("name=\"name\" value=\"Strict\"") && edit.contains("value=\"TRASH\" selected"), edit);

			// Saving with the id updates that configuration instead of adding one.
			host.run("post " + ADMIN + "save-configuration.action atl_token=t id=1 name=Renamed archivingStrategyType=COPY_AND_TRASH");
			ContentArchivingConfigurationManager manager = host.getBean(ContentArchivingConfigurationManager.class);
			// There is still a single global configuration, now with the new strategy.
			assertEquals(1, manager.findGlobalConfigurations().size());
			assertEquals(ContentArchivingStrategyType.COPY_AND_TRASH, manager.findGlobalConfiguration(1).getArchivingStrategyType());
		}
	}

	@Test
	void savesASpaceConfigurationOwnOrFollowingAGlobalOne() throws Exception {
		try (Host host = bootAsAdmin("DOC")) {
			addGlobal(host, "Strict");
			// The key is given in lower case, yet the form resolves space DOC and offers Strict
			// (id 1) as a global choice.
			String form = host.run("get /archiving/edit-configuration.action key=doc");
			assertTrue(form.contains("for space Space DOC (DOC)") && form.contains("<option value=\"1\">Strict</option>"), form);

			String out = host.run("post /archiving/save-configuration.action key=DOC atl_token=t pageArchivingAge=45"
					+ " archivingStrategyType=MOVE pageArchivingBehaviour=pageArchivingOperatorAnd_and");
			// A space save redirects to that space's view page rather than to the admin list.
			assertTrue(out.contains("redirect: /archiving/view-configuration.action?key=DOC"), out);
			ContentArchivingConfigurationManager manager = host.getBean(ContentArchivingConfigurationManager.class);
			ContentArchivingConfiguration own = manager.findResolvedConfiguration("DOC");
			assertEquals("DOC", own.getSpaceKey());
			assertTrue(own.isPageArchivingOperatorAnd());
			assertEquals(45, own.getPageArchivingAge());
			// A space configuration is not a global one.
			assertEquals(1, manager.findGlobalConfigurations().size());
			String view = host.run("get /archiving/view-configuration.action key=DOC");
			// The view shows the space's own age of 45 days.
			assertTrue(view.contains("Uses its own settings.") && view.contains("and false (45 days)"), view);

			// Posting only globalConfigurationId switches DOC to follow Strict.
			host.run("post /archiving/save-configuration.action key=DOC atl_token=t globalConfigurationId=1");
			view = host.run("get /archiving/view-configuration.action key=DOC");
			// The view now shows 400 days, taken from Strict, which addGlobal saved with only a
			// name, in place of DOC's 45.
			assertTrue(view.contains("Follows the global configuration \"Strict\" (#1).")
					&& view.contains("(400 days)"), view);
			// The space-scoped configuration still exists and records the global id 1 that it
			// follows.
			assertEquals(1, manager.findSpaceScopedConfiguration("DOC").getGlobalConfigurationId());
		}
	}

	/** Groups whose boxes are all unticked save off: the form posts an empty value for each. */
	@Test
	void savesWhollyUntickedGroupsOff() throws Exception {
		try (Host host = bootAsAdmin("DOC")) {
			// The fields to post are taken from this rendered form.
			String form = host.run("get /archiving/edit-configuration.action key=DOC");
			// What a browser posts with every box unticked: the hidden and text fields and the checked radio.
			StringBuilder post = new StringBuilder("post /archiving/save-configuration.action");
			// Groups 1 to 4 are the input type, name, value and an optional checked flag.
			// Checkboxes are not matched at all, which leaves every unticked box out of the post.
			Matcher input = Pattern.compile("<input type=\"(hidden|text|radio)\" name=\"(\\w+)\" value=\"([^\"]*)\"( checked)?")
					.matcher(form);
			while (input.find()) {
				// Hidden and text inputs are always sent, and radios only when checked, as a
				// browser would send them.
				if (!input.group(1).equals("radio") || input.group(4) != null) {
					// Each pair is wrapped in quotes so that a value with spaces stays one
					// parameter.
					post.append(" \"").append(input.group(2)).append('=').append(input.group(3)).append('"');
				}
			}
			host.run(post.toString());
			ContentArchivingConfiguration saved = host.getBean(ContentArchivingConfigurationManager.class)
					.findResolvedConfiguration("DOC");
			// Each of these behaviours comes back false, and the built post serves as the failure
			// message.
			assertFalse(saved.isGlobalRunsEnabled() || saved.isPageViewTrackingByAgeEnabled()
					|| saved.isPageExpirationTrackingByAgeEnabled() || saved.isPageExpirationTrackingByLabelEnabled(), post.toString());
			String edit = host.run("get /archiving/edit-configuration.action key=DOC");
			// The edit form, rendered again from the saved configuration, has no checkbox marked
			// checked.
			assertFalse(Pattern.compile("checkbox[^>]* checked").matcher(edit).find(), edit);
		}
	}

	@Test
	void refusesASaveWithoutTokenAndShowsTheErrorOnce() throws Exception {
		try (Host host = bootAsAdmin("DOC")) {
			// A new global configuration posted without atl_token ends in error and redirects to
			// the edit form with an empty id.
			String out = host.run("post " + ADMIN + "save-configuration.action name=NoToken");
			assertTrue(out.contains("result: error") && out.contains("redirect: " + ADMIN + "edit-configuration.action?id="), out);
			// A space save without a token redirects to that space's edit form.
			out = host.run("post /archiving/save-configuration.action key=DOC pageArchivingAge=5");
			assertTrue(out.contains("redirect: /archiving/edit-configuration.action?key=DOC"), out);
			ContentArchivingConfigurationManager manager = host.getBean(ContentArchivingConfigurationManager.class);
			// Neither refused save stored anything.
			assertTrue(manager.findAllConfigurations().isEmpty());

			String next = host.run("get /archiving/edit-configuration.action key=DOC");
			// The next form load shows the refusal message.
			assertTrue(next.contains("<p class=\"error\">You changes have not been saved"), next);
			// A second load no longer shows it, so the message appears only once.
			assertFalse(host.run("get /archiving/edit-configuration.action key=DOC").contains("class=\"error\""));
		}
	}
}
