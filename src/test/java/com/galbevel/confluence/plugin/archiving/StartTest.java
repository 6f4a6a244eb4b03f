package com.galbevel.confluence.plugin.archiving;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.standin.Host;

import org.junit.jupiter.api.Test;

/**
 * The plug-in boots from its descriptor in the stand-in host and opens an admin screen.
 */
class StartTest {

	@Test
	void bootsAndOpensTheConfigurationsScreen() throws Exception {
		try (Host host = Host.boot()) {
			host.run("user admin admin");
			host.run("login admin");
			host.run("space DOC Documentation");
			String out = host.run("get /admin/plugins/archiving/configurations.action");
			assertTrue(out.contains("result: success"), out);
			assertTrue(out.contains("Data model version: 2 (expected 2)"), out);
		}
	}
}
