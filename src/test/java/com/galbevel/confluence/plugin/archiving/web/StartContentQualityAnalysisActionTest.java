package com.galbevel.confluence.plugin.archiving.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.standin.Host;
import com.atlassian.upm.api.license.PaidLicense;
import com.galbevel.confluence.plugin.archiving.model.ContentQualityStats;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentQualityStatsManager;

import org.junit.jupiter.api.Test;

/**
 * Starting the content quality analysis (global and per space): behind the licence check, the
 * counts saved per space, and the completed task leading to the statistics.
 */
class StartContentQualityAnalysisActionTest {

	/** DOC: home page, an old page (expired, not viewed since its last update), a page of three versions; DOCArchive: 2 pages. */
	static void content(Host host) {
		for (String line : new String[] { "user admin admin", "login admin", "space DOC Documentation",
				"page DOC Old date=2020-01-01", "page DOC New", "edit 5", "edit 5",
				"space DOCArchive Documentation Archive", "page DOCArchive A" }) {
			host.run(line);
		}
	}

	static void index(Host host) {
		host.run("post /admin/plugins/archiving/start-indexing.action pageViewInitializationType=LAST_UPDATE");
		host.run("tasks");
	}

	static String counts(Host host, String spaceKey) {
		ContentQualityStats stats = host.getBean(ContentQualityStatsManager.class).getContentQualityStatsBySpace(spaceKey);
		return stats == null ? null : stats.getFreshPages() + " " + stats.getExpiredPages() + " "
				+ stats.getNotViewedPages() + " " + stats.getArchivedPages();
	}

	private static String taskId(String out) {
		return out.substring(out.indexOf("taskId=") + 7).trim();
	}

	@Test
	void isRefusedWithoutLicence() throws Exception {
		try (Host host = Host.boot()) {
			content(host);
			String out = host.run("post /admin/plugins/archiving/start-quality-analysis.action");
			assertTrue(out.contains("redirect: /admin/plugins/archiving/task-monitor.action?taskId="), out);
			out = host.run("tasks");
			assertTrue(out.contains("Content Quality Analysis - 0% failed - Your trial period or commercial license has expired"), out);
			assertNull(counts(host, "DOC"));
		}
	}

	@Test
	void globalAnalysisSavesTheCountsAndLeadsToTheStatistics() throws Exception {
		try (Host host = Host.boot()) {
			PaidLicense.install(host);
			content(host);
			index(host);
			String id = taskId(host.run("post /admin/plugins/archiving/start-quality-analysis.action"));
			assertTrue(host.run("tasks").contains("Content Quality Analysis - 100% succeeded"));
			// fresh = 3 pages - 1 expired; 1 not viewed; the archive space's 2 pages
			assertEquals("2 1 1 2", counts(host, "DOC"));
			String out = host.run("get /admin/plugins/archiving/task-completed.action taskId=" + id);
			assertTrue(out.contains("redirect: http://localhost:8090/admin/plugins/archiving/statistics.action\n"), out);

			// a second run replaces the space's row (one row a space, else the lookup throws)
			host.run("page DOC Third");
			host.run("post /admin/plugins/archiving/start-quality-analysis.action");
			host.run("tasks");
			assertEquals("3 1 1 2", counts(host, "DOC"));
		}
	}

	@Test
	void spaceAnalysisCountsAnIndexedSpaceAndLeadsToItsStatistics() throws Exception {
		try (Host host = Host.boot()) {
			PaidLicense.install(host);
			content(host);
			index(host);
			String out = host.run("post /archiving/start-quality-analysis.action key=DOC");
			assertTrue(out.contains("redirect: /archiving/task-monitor.action?key=DOC&taskId="), out);
			host.run("tasks");
			assertEquals("2 1 1 2", counts(host, "DOC"));
			out = host.run("get /archiving/task-completed.action key=DOC taskId=" + taskId(out));
			assertTrue(out.contains("redirect: http://localhost:8090/archiving/statistics.action?key=DOC\n"), out);

			// a space never indexed (the listener indexes only fresh spaces when made) gets no row;
			// a GET starts nothing
			host.run("post /archiving/start-quality-analysis.action key=DOCArchive");
			assertTrue(host.run("tasks").contains("100% succeeded"));
			assertNull(counts(host, "DOCArchive"));
			assertTrue(host.run("get /archiving/start-quality-analysis.action key=DOC").startsWith("result: error"));
		}
	}
}
