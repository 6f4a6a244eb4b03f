/*
 * Checks the content-quality statistics screens. It builds spaces and pages, blacklists BL, runs
 * indexing and quality analysis, then adds team labels that the global table shows as space
 * categories. Expected rows are assembled with row and matched as one exact HTML block, so row
 * order and cell layout matter.
 */
package com.galbevel.confluence.plugin.archiving.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.standin.Host;
import com.atlassian.upm.api.license.PaidLicense;

import org.junit.jupiter.api.Test;

/**
 * The statistics screens: site-wide grouped by space category, and per space; blacklisted spaces
 * stay out.
 */
class ViewContentQualityStatsActionTest {

	/**
	 * Adds a team-namespace label to the space description. The global table groups spaces by
	 * these labels.
	 */
	private static void category(Host host, String spaceKey, String category) {
		host.getBean(LabelManager.class).addLabel(host.getBean(SpaceManager.class).getSpace(spaceKey).getDescription(),
				new Label(category, Namespace.TEAM));
	}

	/**
	 * Each space in counts becomes a cell boundary and the last cell gets a percent sign, so "2 1
	 * 1 0 0 75" yields six cells ending in "75%".
	 */
	private static String row(String category, String space, String counts) {
		return "<tr><td>" + category + "</td><td>" + space + "</td><td>" + counts.replace(" ", "</td><td>") + "%</td></tr>";
	}

	@Test
	void showGlobalStatisticsByCategoryAndSpaceStatistics() throws Exception {
		try (Host host = Host.boot()) {
			PaidLicense.install(host);
			for (String line : new String[] { "user admin admin", "login admin", "space DOC Documentation",
					"page DOC Old date=2020-01-01", "space ENG Engineering", "space OPS Operations", "page OPS Run",
					"space BL Blacklisted", "page BL Any",
					"post /admin/plugins/archiving/save-space-blacklist.action selectedSpaceKeys=BL",
					"post /admin/plugins/archiving/start-indexing.action", "tasks",
					"post /admin/plugins/archiving/start-quality-analysis.action", "tasks" }) {
				host.run(line);
			}
			// Categories are added after the analysis tasks yet still appear in the table, so the
			// screen reads them when it is requested.
			category(host, "ENG", "engineering");
			category(host, "OPS", "engineering");
			category(host, "OPS", "operations");
			category(host, "BL", "engineering");

			String out = host.run("get /admin/plugins/archiving/statistics.action");
			// pages fresh expired not-viewed archived quality; OPS is listed twice but counted once
			String rows = row("&lt;uncategorised&gt;", "Documentation (DOC)", "2 1 1 0 0 75") + "\n"
					+ row("engineering", "Engineering (ENG)", "1 1 0 0 0 100") + "\n"
					+ row("engineering", "Operations (OPS)", "2 2 0 0 0 100") + "\n"
					+ row("operations", "Operations (OPS)", "2 2 0 0 0 100") + "\n"
					+ row("Total", "3 spaces (3 tracked)", "5 4 1 0 0 90");
			assertTrue(out.contains(rows), out);
			// BL has an engineering label but, being blacklisted, gets no row.
			assertFalse(out.contains("(BL)"), out);

			out = host.run("get /archiving/statistics.action key=OPS");
			assertTrue(out.contains("<h1>Content quality of space Operations (OPS)</h1>"), out);
			// The per-space table leaves the category cell empty.
			assertTrue(out.contains(row("", "Operations (OPS)", "2 2 0 0 0 100")), out);
			// The per-space screen refuses a blacklisted space even to admin.
			assertEquals("permission denied", host.run("get /archiving/statistics.action key=BL").trim());
		}
	}
}
