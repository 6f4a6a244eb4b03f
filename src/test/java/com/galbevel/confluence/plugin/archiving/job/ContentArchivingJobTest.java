/*
 * Drives contentArchivingJob through the host's command runner and checks what it did from the
 * task list and the completed-task page. Without a licence the job still reports that it ran but
 * creates no task. With a licence it starts a global run only when no archiving task is already
 * running, so the second test keeps a manual run open with a latch while it fires the job, then
 * fires it again once that run has ended.
 */
package com.galbevel.confluence.plugin.archiving.job;

import static com.galbevel.confluence.plugin.archiving.ArchivingTestSupport.holdTasks;
import static com.galbevel.confluence.plugin.archiving.ArchivingTestSupport.licensedHost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.standin.Host;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * The scheduled archiving run (ContentArchivingJob): refused without a licence, else a global run unless a
 * task is running.
 */
class ContentArchivingJobTest {

	@Test
	void refusedWithoutALicence() throws Exception {
		try (Host host = Host.boot()) {
			assertEquals("job contentArchivingJob ran\n", host.run("job contentArchivingJob"));
			assertEquals("no tasks\n", host.run("tasks"));
		}
	}

	@Test
	void startsAGlobalRunUnlessATaskIsRunning() throws Exception {
		try (Host host = licensedHost()) {
			host.run("space DOC Documentation");
			host.run("space OT Other");
			host.run("page DOC Old date=2010-01-01");
			host.run("post /admin/plugins/archiving/start-indexing.action");
			host.run("tasks");
			host.run("post /archiving/save-configuration.action key=DOC atl_token=t baseBehaviour=globalRunsEnabled"
					+ " pageArchivingBehaviour=pageArchivingByAgeEnabled pageArchivingAge=100 archivingStrategyType=TRASH");
			// From here each task thread waits at its licence check until release is counted down,
			// so the manual run on OT is still running when the job fires.
			CountDownLatch release = holdTasks(host);
			try {
				host.run("post /archiving/run-archiving.action key=OT");
				host.run("job contentArchivingJob");
			} finally {
				// Opening the latch in finally lets the held task end even if a command throws, so
				// the host can close.
				release.countDown();
			}
			// One line in the task list means only the manual OT run exists.
			assertEquals(1, host.run("tasks").split("\n").length, "the job started no second task");

			host.run("job contentArchivingJob");
			String tasks = host.run("tasks");
			assertTrue(tasks.contains("Content Archiving - 100% succeeded"), tasks);
			// The task id is taken from the first task line: the characters after its first five,
			// up to the first colon.
			String result = host.run("get /admin/plugins/archiving/task-completed.action taskId=" + tasks.substring(5, tasks.indexOf(':')));
			// Only DOC has by-age archiving with the TRASH strategy, and its one page is dated
			// 2010, so exactly one page is trashed.
			assertTrue(result.contains("<td>Pages trashed</td><td>1</td>"), result);
		}
	}
}
