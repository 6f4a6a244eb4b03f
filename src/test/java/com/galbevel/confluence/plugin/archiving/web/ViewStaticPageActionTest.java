/*
 * Checks who may open the about page. bob can open it for his own space BOB, but is refused the
 * DOC and global pages. An unknown key gives 404, and admin may open every page.
 */
package com.galbevel.confluence.plugin.archiving.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.standin.Host;

import org.junit.jupiter.api.Test;

/**
 * The static pages (ViewStaticPageAction): the about page, global and per space, under the base access rules.
 */
class ViewStaticPageActionTest {

	@Test
	void aboutOpensForAdministratorsOnly() throws Exception {
		try (Host host = Host.boot()) {
			// BOB is created while bob is logged in, whereas admin created DOC.
			for (String line : new String[] {"user admin admin", "user bob", "login admin", "space DOC Documentation",
					"login bob", "space BOB Bobs space"}) {
				host.run(line);
			}
			String out = host.run("get /archiving/about.action key=BOB");
			assertTrue(out.startsWith("result: success") && out.contains("<p>Space: Bobs space (BOB).</p>"), out);
			assertEquals("permission denied", host.run("get /archiving/about.action key=DOC").trim());
			assertEquals("permission denied", host.run("get /admin/plugins/archiving/about.action").trim());
			// A missing space answers 404 rather than permission denied.
			assertEquals("404 space not found", host.run("get /archiving/about.action key=NONE").trim());
			host.run("login admin");
			out = host.run("get /admin/plugins/archiving/about.action");
			assertTrue(out.startsWith("result: success") && out.contains("<h1>Archiving 1.0</h1>"), out);
			assertTrue(host.run("get /archiving/about.action key=DOC").contains("<p>Space: Documentation (DOC).</p>"));
		}
	}
}
