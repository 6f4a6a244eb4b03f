package com.galbevel.confluence.plugin.archiving.web;

import static com.galbevel.confluence.plugin.archiving.ArchivingTestSupport.holdTasks;
import static com.galbevel.confluence.plugin.archiving.ArchivingTestSupport.licensedHost;
import static com.galbevel.confluence.plugin.archiving.ArchivingTestSupport.taskId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.standin.Host;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * Watching a task (DelegatingLongRunningTaskMonitorAction), its result (LongRunningTaskCompletedAction) and
 * stopping it (StopLongRunningTasksAction).
 */
class LongRunningTaskActionsTest {

	@Test
	void monitorsATaskByItsId() throws Exception {
		try (Host host = licensedHost()) {
			host.run("space DOC Documentation");
			CountDownLatch release = holdTasks(host);
			String id;
			try {
				id = taskId(host.run("post /archiving/run-archiving.action key=DOC"));
				String out = host.run("get /archiving/task-monitor.action key=DOC taskId=" + id);
				assertTrue(out.contains("result: input"), out);
				assertTrue(out.contains("<h1>Task: Content Archiving</h1>"), out);
				assertTrue(out.contains("Progress: 0%, elapsed "), out);
				assertTrue(out.contains("<a href=\"task-monitor.action?taskId=" + id + "&key=DOC\">Refresh</a>"), out);
			} finally {
				release.countDown();
			}
			host.run("tasks");
			String out = host.run("get /archiving/task-monitor.action key=DOC taskId=" + id);
			assertTrue(out.contains("<p>Status: Content archiving completed.</p>"), out);
			assertTrue(out.contains("Progress: 100%, elapsed "), out);
			assertTrue(out.contains(", remaining "), out);
			assertTrue(out.contains("Finished successfully."), out);
			assertTrue(host.run("get /archiving/task-status.action key=DOC taskId=" + id)
					.contains("Content Archiving: Content archiving completed. (100%)"));

			out = host.run("get /admin/plugins/archiving/task-monitor.action taskId=no-such-task");
			assertTrue(out.contains("result: notaskfound"), out);
			assertTrue(out.contains("No task was found: it may have finished long ago or never started."), out);
		}
	}

	@Test
	void showsTheResultOfEachKindOfTask() throws Exception {
		try (Host host = licensedHost()) {
			host.run("space DOC Documentation");
			host.run("post /archiving/save-configuration.action key=DOC atl_token=t pageArchivingBehaviour=pageArchivingByLabelEnabled");
			String id = taskId(host.run("post /archiving/run-archiving.action key=DOC"));
			host.run("tasks");
			String out = host.run("get /archiving/task-completed.action key=DOC taskId=" + id);
			assertTrue(out.contains("result: archiving"), out);
			assertTrue(out.contains("Spaces processed: Documentation (DOC) </p>"), out);
			assertTrue(out.contains("Enabled: archiving true, view tracking true, expiration tracking true; strategies: move true,"), out);
			assertTrue(out.contains("<td>Pages trashed</td><td>0</td>"), out);

			id = taskId(host.run("post /admin/plugins/archiving/start-indexing.action"));
			host.run("tasks");
			out = host.run("get /admin/plugins/archiving/task-completed.action taskId=" + id);
			assertTrue(out.contains("redirect: http://localhost:8090/admin/plugins/archiving/statistics.action"), out);
			id = taskId(host.run("post /archiving/start-quality-analysis.action key=DOC"));
			host.run("tasks");
			out = host.run("get /archiving/task-completed.action key=DOC taskId=" + id);
			assertTrue(out.contains("redirect: http://localhost:8090/archiving/statistics.action?key=DOC"), out);

			out = host.run("get /admin/plugins/archiving/task-completed.action taskId=unknown");
			assertTrue(out.contains("result: none"), out);
		}
	}

	@Test
	void stopsTheRunningTask() throws Exception {
		try (Host host = licensedHost()) {
			host.run("space DOC Documentation");
			CountDownLatch release = holdTasks(host);
			try {
				String id = taskId(host.run("post /archiving/run-archiving.action key=DOC"));
				host.run("user bob");
				host.run("login bob");
				host.run("post /archiving/stop-tasks.action key=DOC");
				host.run("login admin");
				assertTrue(host.run("get /archiving/task-monitor.action key=DOC taskId=" + id).contains("result: input"));
				String out = host.run("post /archiving/stop-tasks.action key=DOC header:referer=/archiving/start-archiving.action");
				assertTrue(out.contains("redirect: /archiving/start-archiving.action"), out);
				assertTrue(host.run("get /archiving/task-monitor.action key=DOC taskId=" + id).contains("result: notaskfound"));
				assertEquals("no tasks\n", host.run("tasks"));
			} finally {
				release.countDown();
			}
			String out = host.run("post /admin/plugins/archiving/stop-tasks.action header:referer=http://elsewhere.example/");
			assertTrue(out.contains("redirect: /admin/plugins/archiving/statistics.action"), out);
			assertTrue(host.run("post /archiving/stop-tasks.action key=DOC").contains("redirect: /archiving/statistics.action?key=DOC"));
		}
	}
}
