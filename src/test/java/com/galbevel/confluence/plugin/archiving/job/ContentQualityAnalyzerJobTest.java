/*
 * Runs contentQualityAnalyzerJob first without a licence, where it reports running but starts no
 * task and stores no stats for DOC. Then it runs with a paid licence, where it completes an
 * analysis that counts the page dated 2020 as expired. Finally it checks that the job starts no
 * analysis of its own while a started one is still in progress.
 */
package com.galbevel.confluence.plugin.archiving.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.standin.ContentStore;
import com.atlassian.confluence.standin.Host;
import com.atlassian.upm.api.license.PaidLicense;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentQualityStatsManager;

import org.junit.jupiter.api.Test;

/**
 * The scheduled content quality analysis: refused without a licence, else a global analysis.
 */
class ContentQualityAnalyzerJobTest {

	@Test
	void isRefusedWithoutLicenceElseAnalysesAllSpaces() throws Exception {
		try (Host host = Host.boot()) {
			host.run("user admin admin");
			host.run("login admin");
			host.run("space DOC Documentation");
			host.run("page DOC Old date=2020-01-01");
			ContentQualityStatsManager stats = host.getBean(ContentQualityStatsManager.class);

			assertEquals("job contentQualityAnalyzerJob ran\n", host.run("job contentQualityAnalyzerJob"));
			assertEquals("no tasks\n", host.run("tasks"));
			// Null stats for DOC show that no analysis has run on the space.
			assertNull(stats.getContentQualityStatsBySpace("DOC"));

			PaidLicense.install(host);
			host.run("post /admin/plugins/archiving/start-indexing.action");
			host.run("tasks");
			host.run("job contentQualityAnalyzerJob");
			String out = host.run("tasks");
			assertTrue(out.contains("Content Quality Analysis - 100% succeeded"), out);
			// DOC's only page is dated 2020-01-01, so the analysis counts exactly one expired
			// page.
			assertEquals(1, stats.getContentQualityStatsBySpace("DOC").getExpiredPages());

			// while a started analysis can't finish (the host's content store is held), the job starts none
			synchronized (host.getBean(ContentStore.class)) {
				host.run("post /admin/plugins/archiving/start-quality-analysis.action");
				host.run("job contentQualityAnalyzerJob");
			}
			out = host.run("tasks");
			// Splitting with a limit of -1 keeps trailing empty pieces, so the piece count minus
			// one is how often the text occurs: exactly once, from the earlier licensed run.
			assertEquals(1, out.split("Content Quality Analysis - 100% succeeded", -1).length - 1, out);
		}
	}
}
