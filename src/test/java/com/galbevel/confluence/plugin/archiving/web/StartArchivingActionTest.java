/*
 * Starts archiving runs through the space and admin run actions and checks each outcome a start
 * can have. A run can redirect to the task monitor, or fail as a task when there is no licence. It
 * can stop at a precondition about the archive space. It can also meet a conflict, either while
 * another task runs or while the manager's cluster-wide lock is held. Held tasks come from
 * holdTasks, and its latch is released in a finally block.
 */
package com.galbevel.confluence.plugin.archiving.web;

import static com.galbevel.confluence.plugin.archiving.ArchivingTestSupport.holdTasks;
import static com.galbevel.confluence.plugin.archiving.ArchivingTestSupport.licensedHost;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.confluence.standin.Host;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

/**
 * Starting an archiving run (StartArchivingAction): the licence refusal, the preconditions and the conflicts.
 */
class StartArchivingActionTest {

	@Test
	void startsAGlobalAndASpaceRun() throws Exception {
		try (Host host = licensedHost()) {
			host.run("space DOC Documentation");
			// With no saved configuration, the start screen shows the MOVE strategy.
			assertTrue(host.run("get /archiving/start-archiving.action key=DOC").contains("Strategy: MOVE"));
			String global = host.run("post /admin/plugins/archiving/run-archiving.action");
			// A global run redirects to the admin monitor with only the taskId. A space run
			// redirects to the space monitor and adds the key.
			assertTrue(global.contains("redirect: /admin/plugins/archiving/task-monitor.action?taskId="), global);
			assertTrue(host.run("tasks").contains("Content Archiving - 100% succeeded"));
			String space = host.run("post /archiving/run-archiving.action key=DOC");
			assertTrue(space.contains("redirect: /archiving/task-monitor.action?key=DOC&taskId="), space);
			assertTrue(host.run("tasks").contains("Content archiving completed."));
		}
	}

	@Test
	void refusedFromTheStartWithoutALicence() throws Exception {
		// Booted without a licence. A GET on the run action is answered with error, while a POST
		// still creates a task, which then fails with the licence message.
		try (Host host = Host.boot()) {
			host.run("user admin admin");
			host.run("login admin");
			host.run("space DOC Documentation");
			assertTrue(host.run("get /archiving/run-archiving.action key=DOC").contains("result: error"));
			host.run("post /archiving/run-archiving.action key=DOC");
			String tasks = host.run("tasks");
			assertTrue(tasks.contains("0% failed - Your trial period or commercial license has expired"), tasks);
		}
	}

	@Test
	void needsTheRightsOnTheArchiveSpace() throws Exception {
		try (Host host = licensedHost()) {
			host.run("user bob");
			host.run("login bob");
			host.run("space BOB Bobs");
			// The user can create their own space but not the archive space the run needs, so the
			// run stops at its precondition check.
			String out = host.run("post /archiving/run-archiving.action key=BOB");
			assertTrue(out.contains("result: precondition-error"), out);
			assertTrue(out.contains("The archive space does not exist yet, and you don't have the permission to create that."), out);
			host.run("login admin");
			host.run("space BOBArchive Bobs archive");
			host.run("login bob");
			out = host.run("post /archiving/run-archiving.action key=BOB");
			// Once the archive space exists but is administered by someone else, the precondition
			// error turns to the missing administration right.
			assertTrue(out.contains("You do not have the permission to administer the archive space."), out);
			host.run("login admin");
			// The wiki administrator passes both checks.
			assertTrue(host.run("post /archiving/run-archiving.action key=BOB").contains("result: success"));
			host.run("tasks");
			host.run("login bob");
			// The global run denies a user without wiki administration outright.
			assertTrue(host.run("post /admin/plugins/archiving/run-archiving.action").contains("permission denied"));
		}
	}

	@Test
	void conflictsWithARunningTaskOrAHeldLock() throws Exception {
		try (Host host = licensedHost()) {
			host.run("space DOC Documentation");
			CountDownLatch release = holdTasks(host);
			try {
				assertTrue(host.run("post /archiving/run-archiving.action key=DOC").contains("result: success"));
				String out = host.run("post /admin/plugins/archiving/run-archiving.action");
				// A second start while the space run is held is refused, and the refusal names the
				// running task.
				assertTrue(out.contains("result: conflict"), out);
				assertTrue(out.contains("Another task is running: Content Archiving."), out);
			} finally {
				release.countDown();
			}
			assertTrue(host.run("tasks").contains("succeeded"));

			// the lock held elsewhere (another node): the manager refuses to start
			ClusterLock lock = host.getBean(ContentLifecycleLongRunningTaskManager.class).getClusterWideLock();
			// The lock is taken and later released on this one executor thread, so the thread that
			// locked it is the one that unlocks it. The run started from the test thread then
			// finds the lock held.
			ExecutorService node = Executors.newSingleThreadExecutor();
			try {
				node.submit(lock::lock).get();
				assertTrue(host.run("post /archiving/run-archiving.action key=DOC").contains("result: conflict"));
			} finally {
				// Unlocked in finally so that a failed assertion does not leave the lock held when
				// the host closes.
				node.submit(lock::unlock).get();
				node.shutdown();
			}
		}
	}
}
