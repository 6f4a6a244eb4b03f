/*
 * Queries the user and group picker endpoints and counts "id" occurrences to check how many
 * matches come back. The term is passed either in the query string or as a separate parameter,
 * quoted when it holds spaces.
 */
package com.galbevel.confluence.plugin.archiving.web.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.standin.Host;
import com.atlassian.confluence.standin.UserStore;

import org.junit.jupiter.api.Test;

/**
 * The user and group pickers (UserPickerResource, GroupPickerResource) under /rest/archiving/1.0.
 */
class PickerResourceTest {

	private static final String USERS = "get /rest/archiving/1.0/user-picker/options";
	private static final String GROUPS = "get /rest/archiving/1.0/group-picker/options";

	/**
	 * With limit -1, split keeps trailing empty parts, so parts minus one equals the number of
	 * matches; for example, two "id" occurrences give three parts. text is used as a regex.
	 */
	private static int count(String out, String text) {
		return out.split(text, -1).length - 1;
	}

	@Test
	void userPickerFindsAtMostTenActiveUsersByNameFullNameOrEmail() throws Exception {
		try (Host host = Host.boot()) {
			host.run("user admin admin");
			host.run("login admin");
			host.run("user jane.doe");
			host.run("user doris");
			// xy1 is given a full name and an email address, and doris is deactivated.
			host.getBean(UserStore.class).createUser("xy1", "Ann Doe", "ann@doe.example");
			host.getBean(UserStore.class).setActive("doris", false);
			String out = host.run(USERS + "?term=DOE");
			assertTrue(out.startsWith("status: 200"), out);
			assertTrue(out.contains("\"displayName\" : \"Jane Doe\"") && out.contains("\"id\" : \"xy1\""), out);
			// Exactly two ids are returned: jane.doe via the full name Jane Doe and xy1 via Ann
			// Doe, matched regardless of case.
			assertEquals(2, count(out, "\"id\""), out);
			assertTrue(host.run(USERS + "?term=ann@d").contains("\"name\" : \"xy1\""));
			for (int i = 0; i < 12; i++) {
				host.run("user user" + i);
			}
			// With more than ten matching users, the answer is capped at ten.
			assertEquals(10, count(host.run(USERS + " term=example.com"), "\"id\""));
		}
	}

	@Test
	void userPickerRefusesAShortOrMissingTerm() throws Exception {
		try (Host host = Host.boot()) {
			host.run("user bob");
			host.run("login bob");
			// A term shorter than three characters fails with status 500 and the exception text.
			assertEquals("status: 500\njava.lang.IllegalArgumentException: 'term' must be at least 3 characters long",
					host.run(USERS + "?term=bo").trim());
			// The term is trimmed before the length check, so " bo " fails while " bob " finds
			// bob.
			assertTrue(host.run(USERS + " \"term= bo \"").contains("'term' must be at least 3 characters long"));
			assertTrue(host.run(USERS).contains("IllegalArgumentException: 'term' is required"));
			assertTrue(host.run(USERS + " \"term= bob \"").contains("\"id\" : \"bob\""));
		}
	}

	@Test
	void groupPickerFindsGroupsByNameAndRefusesAMissingTerm() throws Exception {
		try (Host host = Host.boot()) {
			host.run("user admin admin");
			host.run("login admin");
			String out = host.run(GROUPS + "?term=ADMIN");
			assertTrue(out.startsWith("status: 200") && out.contains("\"id\" : \"confluence-administrators\""), out);
			assertEquals(1, count(out, "\"id\""), out);
			// A blank term is searched and matches every group.
			assertEquals(2, count(host.run(GROUPS + " \"term= \""), "\"id\""));
			// A missing term fails with its own message.
			assertTrue(host.run(GROUPS).contains("status: 500\njava.lang.IllegalArgumentException: Term is required"));
		}
	}
}
