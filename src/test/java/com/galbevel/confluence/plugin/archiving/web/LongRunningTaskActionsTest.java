/*
 * Drives the long-running task screens through the host's command interface. Each test starts a
 * task by posting to an archiving, indexing or quality-analysis action, then reads the task's
 * monitor, status and completed views by its id, or posts a stop request. holdTasks returns a
 * latch that keeps tasks from finishing until it is counted down, so a test can look at a run
 * while it is still in progress. Every held section releases the latch in a finally block. The
 * tasks command is run before a finished task's result is read.
 */
package com.galbevel.confluence.plugin.archiving.web;

import static com.galbevel.confluence.plugin.archiving.ArchivingTestSupport.holdTasks;
import static com.galbevel.confluence.plugin.archiving.ArchivingTestSupport.licensedHost;
import static com.galbevel.confluence.plugin.archiving.ArchivingTestSupport.taskId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.standin.ContentStore;
import com.atlassian.confluence.standin.Host;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskManager;

import java.io.ByteArrayInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Watching a task (DelegatingLongRunningTaskMonitorAction), its result (LongRunningTaskCompletedAction) and
 * stopping it (StopLongRunningTasksAction).
 */
class LongRunningTaskActionsTest {

	@Test
	void monitorsATaskByItsId() throws Exception {
		// The host is closed by try-with-resources when the test ends, even if an assertion fails.
		try (Host host = licensedHost()) {
			host.run("space DOC Documentation");
			// Tasks started after this call stay unfinished until the latch is counted down, which
			// is why the monitor below still sees the run at 0%.
			CountDownLatch release = holdTasks(host);
			String id;
			try {
				// taskId takes the id from the run action's answer. The same id then addresses
				// every view in this test, both before and after the run ends.
				id = taskId(host.run("post /archiving/run-archiving.action key=DOC"));
				String out = host.run("get /archiving/task-monitor.action key=DOC taskId=" + id);
				// While the task is held, the monitor renders its input view. Its refresh link
				// carries both the task id and the space key, so a refresh stays in the space
				// scope.
				assertTrue(out.contains("result: input"), out);
				assertTrue(out.contains("<h1>Task: Content Archiving</h1>"), out);
				assertTrue(out.contains("Progress: 0%, elapsed "), out);
				assertTrue(out.contains("<a href=\"task-monitor.action?taskId=" + id + "&key=DOC\">Refresh</a>"), out);
			} finally {
				// Released in finally so that a failed assertion does not leave the task blocked
				// while the host closes.
				release.countDown();
			}
			// Lets the released run complete before it is read again. The monitor then shows 100%,
			// a remaining time and the success message.
			host.run("tasks");
			String out = host.run("get /archiving/task-monitor.action key=DOC taskId=" + id);
			assertTrue(out.contains("<p>Status: Content archiving completed.</p>"), out);
			assertTrue(out.contains("Progress: 100%, elapsed "), out);
			assertTrue(out.contains(", remaining "), out);
			assertTrue(out.contains("Finished successfully."), out);
			// The status view puts the task name, its status text and the percentage on one line.
			assertTrue(host.run("get /archiving/task-status.action key=DOC taskId=" + id)
					.contains("Content Archiving: Content archiving completed. (100%)"));

			// An unknown id is not an error. The admin-scope monitor answers with the notaskfound
			// result and a message explaining why.
			out = host.run("get /admin/plugins/archiving/task-monitor.action taskId=no-such-task");
			assertTrue(out.contains("result: notaskfound"), out);
			assertTrue(out.contains("No task was found: it may have finished long ago or never started."), out);

			// The task is watched with the permissions of the screens that start it.
			host.run("user bob");
			// The newly created user has no administration rights. Each of the four monitor and
			// status paths, in both space and admin scope, must answer with nothing but the
			// denial.
			host.run("login bob");
			for (String path : new String[] {"/archiving/task-monitor.action key=DOC", "/archiving/task-status.action key=DOC",
					"/admin/plugins/archiving/task-monitor.action", "/admin/plugins/archiving/task-status.action"}) {
				// trim drops the trailing newline. The path is passed as the assertion message, so
				// a failure names the screen that let the user in.
				assertEquals("permission denied", host.run("get " + path + " taskId=" + id).trim(), path);
			}
		}
	}

	@Test
	void showsTheResultOfEachKindOfTask() throws Exception {
		try (Host host = licensedHost()) {
			host.run("space DOC Documentation");
			// Gives DOC a saved configuration with label-based page archiving, which the completed
			// view of the run then reports.
			host.run("post /archiving/save-configuration.action key=DOC atl_token=t pageArchivingBehaviour=pageArchivingByLabelEnabled");
			String id = taskId(host.run("post /archiving/run-archiving.action key=DOC"));
			host.run("tasks");
			// An archiving task's completed view is rendered in place with the result archiving.
			// It lists the processed spaces, the enabled switches and a table of counters.
			String out = host.run("get /archiving/task-completed.action key=DOC taskId=" + id);
			assertTrue(out.contains("result: archiving"), out);
			assertTrue(out.contains("Spaces processed: Documentation (DOC) </p>"), out);
			assertTrue(out.contains("Enabled: archiving true, view tracking true, expiration tracking true; strategies: move true,"), out);
			assertTrue(out.contains("<td>Pages trashed</td><td>0</td>"), out);

			// Indexing and quality-analysis tasks have no report of their own. Their completed
			// views redirect to the statistics screen of the scope that started them: admin here,
			// space DOC below.
			id = taskId(host.run("post /admin/plugins/archiving/start-indexing.action"));
			host.run("tasks");
			out = host.run("get /admin/plugins/archiving/task-completed.action taskId=" + id);
			assertTrue(out.contains("redirect: http://localhost:8090/admin/plugins/archiving/statistics.action"), out);
			id = taskId(host.run("post /archiving/start-quality-analysis.action key=DOC"));
			host.run("tasks");
			out = host.run("get /archiving/task-completed.action key=DOC taskId=" + id);
			assertTrue(out.contains("redirect: http://localhost:8090/archiving/statistics.action?key=DOC"), out);

			// An unknown id on the completed view gives the none result rather than a redirect.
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
				// A stop posted by a user without rights must leave the held run untouched. The
				// monitor check, made after logging back in as the administrator, confirms that it
				// is still running.
				host.run("post /archiving/stop-tasks.action key=DOC");
				host.run("login admin");
				assertTrue(host.run("get /archiving/task-monitor.action key=DOC taskId=" + id).contains("result: input"));
				// A referer that is a path on this host is followed, so the stop redirects back to
				// the start screen it came from.
				String out = host.run("post /archiving/stop-tasks.action key=DOC header:referer=/archiving/start-archiving.action");
				assertTrue(out.contains("redirect: /archiving/start-archiving.action"), out);
				// After a stop, the manager no longer knows the task: the monitor reports
				// notaskfound and the tasks command lists none.
				assertTrue(host.run("get /archiving/task-monitor.action key=DOC taskId=" + id).contains("result: notaskfound"));
				assertEquals("no tasks\n", host.run("tasks"));
			} finally {
				release.countDown();
			}
			// A referer pointing at another host is not followed. The redirect falls back to the
			// statistics screen of the admin scope, and a stop with no referer in space scope does
			// the same for the space.
			String out = host.run("post /admin/plugins/archiving/stop-tasks.action header:referer=http://elsewhere.example/");
			assertTrue(out.contains("redirect: /admin/plugins/archiving/statistics.action"), out);
			assertTrue(host.run("post /archiving/stop-tasks.action key=DOC").contains("redirect: /archiving/statistics.action?key=DOC"));
		}
	}

	/**
	 * A stop that lands in the page work of a run ends it. The run's copy of an attachment is held in its creation
	 * event until the test holds the content store; the run then waits for the store in its page work, and the
	 * test stops the tasks there.
	 */
	@Test
	void stopsAnArchivingRunDuringItsPageWork() throws Exception {
		try (Host host = licensedHost()) {
			host.run("space DOC Documentation");
			// COPY_AND_TRASH makes the run create copies, attachments included, which is where the
			// listener below holds it. The notify option would send mail to last modifiers, so the
			// mail count at the end shows that no page completed.
			host.run("post /archiving/save-configuration.action key=DOC atl_token=t archivingStrategyType=COPY_AND_TRASH"
					+ " pageArchivingBehaviour=pageArchivingByLabelEnabled,notifyLastModifierOnPageArchiving");
			for (String title : new String[] {"One", "Two", "Three"}) {
				// page prints the id of the new page, which the label command takes. Each of the
				// three pages is given the archive label.
				host.run("label " + host.run("page DOC " + title).trim() + " archive");
			}
			// Two attachments go on page Two, so the run creates more than one attachment copy;
			// the count check in the listener holds only the first.
			for (String name : new String[] {"a.txt", "b.txt"}) {
				Attachment attachment = new Attachment();
				attachment.setFileName(name);
				attachment.setContent(host.getBean(PageManager.class).getPage("DOC", "Two"));
				host.getBean(AttachmentManager.class).saveAttachment(attachment, null, new ByteArrayInputStream(new byte[] {1}));
			}
			CountDownLatch copied = new CountDownLatch(1);
			CountDownLatch storeHeld = new CountDownLatch(1);
			// A one-element array lets the anonymous listener hand the run's thread back to the
			// test.
			Thread[] thread = new Thread[1];
			host.getBean(EventPublisher.class).register(new Object() {
				@EventListener
				public void onAttachmentCreate(AttachmentCreateEvent event) throws InterruptedException {
					// Only events raised on a thread whose name ends in [CARCH] are held, so
					// creation events from any other thread pass straight through.
					if (Thread.currentThread().getName().endsWith("[CARCH]") && copied.getCount() > 0) {
						thread[0] = Thread.currentThread();
						copied.countDown();
						// Blocks the run inside the creation event until the test owns the content
						// store's monitor. The timeout stops a broken test from hanging forever.
						storeHeld.await(1, TimeUnit.MINUTES);
					}
				}
			});
			String id = taskId(host.run("post /archiving/run-archiving.action key=DOC"));
			// The task is fetched now, because after a stop the manager no longer returns it, as
			// the previous test shows.
			LongRunningTask task = host.getBean(ContentLifecycleLongRunningTaskManager.class).getTask(id);
			assertTrue(copied.await(1, TimeUnit.MINUTES));
			// Holding the store's monitor means that once the listener returns, the run blocks on
			// the store in its page work. The stop is posted while it is blocked there.
			synchronized (host.getBean(ContentStore.class)) {
				storeHeld.countDown();
				// Spins until the run thread is BLOCKED on the monitor, or has ended. This makes
				// the stop land in the page work rather than inside the event.
				while (thread[0].isAlive() && thread[0].getState() != Thread.State.BLOCKED) {
					Thread.onSpinWait();
				}
				host.run("post /archiving/stop-tasks.action key=DOC");
			}
			// Leaving the synchronized block frees the store. The join then waits for the run to
			// end before its final status is read.
			thread[0].join();
			assertEquals("Task has been forcibly stopped", task.getCurrentStatus());
			String events = host.run("get /archiving/event-stream-page.action key=DOC type=*");
			// Neither an archived event nor any mail is recorded: the stop ended the run before
			// any page counted as archived.
			assertFalse(events.contains("archived"), events);
			assertEquals("0 mail(s) sent\n", host.run("mail"));
		}
	}
}
