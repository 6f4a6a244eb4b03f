package com.galbevel.confluence.plugin.archiving.web.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.standin.Host;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The space tools items of the plug-in and their conditions (GlobalFreshSpaceCondition,
 * NonBlacklistedGlobalFreshSpaceCondition, ArchivedSpaceCondition), as the start's {@code menu KEY} shows them.
 */
class SpaceMenuTest {

	/** The space tools items shown for the space, as "label -> link". */
	private static String spaceTools(Host host, String key) {
		return Arrays.stream(host.run("menu " + key).split("\n")).filter(l -> l.startsWith("system.space.tools/"))
				.map(l -> l.substring(l.indexOf(": ") + 2)).collect(Collectors.joining("\n"));
	}

	@Test
	void eachSpaceShowsWhatItsConditionsAllow() throws Exception {
		try (Host host = Host.boot()) {
			for (String line : new String[] {"user admin admin", "login admin", "space DOC Documentation",
					"space OPS Operations", "space OLD Old", "space DOCArchive Documentation archive"}) {
				host.run(line);
			}
			assertEquals("Archiving configuration -> /archiving/view-configuration.action?key=DOC\n"
					+ "Content quality -> /archiving/statistics.action?key=DOC\n"
					+ "Page lists -> /archiving/page-list.action?key=DOC\n"
					+ "Content status -> /archiving/content-status.action?key=DOC\n"
					+ "Archiving events -> /archiving/event-stream.action?key=DOC\n"
					+ "Start archiving -> /archiving/start-archiving.action?key=DOC", spaceTools(host, "DOC"));
			assertTrue(host.run("menu").contains("system.admin/archiving: About archiving -> /admin/plugins/archiving/about.action"));
			assertEquals("", spaceTools(host, ""));
			// A blacklisted space keeps only its configuration.
			host.run("post /admin/plugins/archiving/save-space-blacklist.action selectedSpaceKeys=OPS");
			assertEquals("Archiving configuration -> /archiving/view-configuration.action?key=OPS", spaceTools(host, "OPS"));
			// An archive space shows nothing; an archived space only its archive item.
			assertEquals("", spaceTools(host, "DOCArchive"));
			host.getBean(SpaceManager.class).archiveSpace(host.getBean(SpaceManager.class).getSpace("OLD"));
			assertEquals("Archive space -> /archiving/about.action?key=OLD", spaceTools(host, "OLD"));
		}
	}
}
