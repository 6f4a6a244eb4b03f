/*
 * Each test builds spaces, pages, labels, comments and users through host commands, then saves
 * per-space rules with SAVE. Most tests also start the indexing task and drain it with "tasks"
 * before archive() triggers a global run. After the run, the tests check page locations and trash
 * state, the run's result screen, the "mail" command's output and the event stream. Rules depend
 * on the order of these steps: indexing has to finish before a run whose rules look at age or view
 * age.
 */
package com.galbevel.confluence.plugin.archiving.service;

import static com.galbevel.confluence.plugin.archiving.ArchivingTestSupport.licensedHost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.standin.Host;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.galbevel.confluence.plugin.archiving.service.exception.ArchivingActorInvalidException;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleActorHelper;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * An archiving run (ContentArchivingLongRunningTask over ContentArchivingManager) on content made in the
 * session: the strategies, the rules, the actor, what is left alone, the events and the mails.
 */
class ContentArchivingManagerTest {

	/**
	 * The key= field is left open: each call appends a space key and then that space's own fields.
	 * Both age thresholds are 100 days, and globalRunsEnabled puts the space into the global run.
	 */
	private static final String SAVE = "post /archiving/save-configuration.action atl_token=t baseBehaviour=globalRunsEnabled"
			+ " pageArchivingAge=100 pageArchivingViewAge=100 key=";

	private static long page(Host host, String args) {
		// The "page" command prints the new page's id, which is trimmed and parsed.
		return Long.parseLong(host.run("page " + args).trim());
	}

	/** Runs a global archiving run to its end; what the run's result screen prints. */
	private static String archive(Host host) {
		// The run action's output contains "taskId=<id>". "tasks" is asserted to report success
		// before the result screen is read.
		String out = host.run("post /admin/plugins/archiving/run-archiving.action");
		assertTrue(host.run("tasks").contains("succeeded"), out);
		// The (?s) flag lets ".*" cross line breaks, so the whole output is reduced to the [\w-]+
		// run after "taskId=". For example, "...taskId=ab-12\n..." becomes "ab-12".
		return host.run("get /admin/plugins/archiving/task-completed.action taskId=" + out.replaceAll("(?s).*taskId=([\\w-]+).*", "$1"));
	}

	@Test
	void archivesWithEachStrategyAndMailsTheConfiguredAddressees() throws Exception {
		try (Host host = licensedHost()) {
			PageManager pages = host.getBean(PageManager.class);
			host.run("user bob");
			host.run("user carol");
			// One space per strategy, plus BL, which will be blacklisted.
			for (String space : new String[] {"MV", "CP", "TR", "BL"}) {
				host.run("space " + space + " Space " + space);
			}
			host.run("login bob");
			long parent = page(host, "MV Parent");
			// Dating Old and Stale in 2010 puts them far beyond the 100-day age set by SAVE.
			long old = page(host, "MV Old parent=" + parent + " date=2010-01-01");
			long grand = page(host, "MV Grand parent=" + old);
			// archive-single archives Old alone: its child Grand stays in MV and is re-parented
			// (see the checks on Grand below).
			host.run("label " + old + " archive-single");
			long stale = page(host, "MV Stale date=2010-01-01");
			long keep = page(host, "MV Keep date=2010-01-01");
			// noarchive keeps Keep in MV although it is as old as Stale.
			host.run("label " + keep + " noarchive");
			long copied = page(host, "CP Copied");
			host.run("label " + copied + " archive");
			host.run("label " + copied + " mytag");
			host.getBean(CommentManager.class).addCommentToObject(pages.getPage(copied), null, "a comment");
			Attachment attachment = new Attachment();
			attachment.setFileName("a.txt");
			attachment.setFileSize(3);
			attachment.setContentType("text/plain");
			attachment.setContent(pages.getPage(copied));
			host.getBean(AttachmentManager.class).saveAttachment(attachment, null, new ByteArrayInputStream("abc".getBytes()));
			long trashed = page(host, "TR Trashed date=2010-01-01");
			long black = page(host, "BL Black date=2010-01-01");
			host.run("login admin");
			// The blacklist is saved before BL gets rules, and BL's rules alone do not bring it
			// into the run.
			host.run("post /admin/plugins/archiving/save-space-blacklist.action selectedSpaceKeys=BL");
			host.run("post /admin/plugins/archiving/start-indexing.action");
			host.run("tasks");
			host.run(SAVE + "MV archivingStrategyType=MOVE supervisorsOnPageArchiving=carol pageArchivingBehaviour="
					+ "pageArchivingByAgeEnabled,pageArchivingByLabelEnabled,notifyAuthorOnPageArchiving,notifySupervisorsOnPageArchiving");
			host.run(SAVE + "CP archivingStrategyType=COPY_AND_TRASH pageArchivingBehaviour=pageArchivingByLabelEnabled,notifyLastModifierOnPageArchiving");
			host.run(SAVE + "TR archivingStrategyType=TRASH pageArchivingBehaviour=pageArchivingByAgeEnabled,notifySpaceCreatorOnPageArchiving,notifySpaceAdminsOnPageArchiving");
			host.run(SAVE + "BL archivingStrategyType=TRASH pageArchivingBehaviour=pageArchivingByAgeEnabled");

			String result = archive(host);
			// BL is missing from the processed spaces even though it has an age rule.
			assertTrue(result.contains("Spaces processed: Space CP (CP) Space MV (MV) Space TR (TR) </p>"), result);
			// One parent page was created: the copy of Parent that Old needs in MVArchive.
			assertTrue(result.contains("<td>Parent pages created / synchronised</td><td>1 / 0</td>"), result);

			// MOVE: into MVArchive with a copy of the ancestor; the child lifted to the old parent
			Page moved = pages.getPage(old);
			assertEquals("MVArchive", moved.getSpace().getKey());
			assertEquals("Parent", moved.getParent().getTitle());
			assertEquals("MVArchive", moved.getParent().getSpace().getKey());
			// After the move, Grand hangs directly under Parent in MV.
			assertEquals(parent, pages.getPage(grand).getParent().getId());
			assertEquals("MVArchive", pages.getPage(stale).getSpace().getKey());
			assertEquals("MV", pages.getPage(keep).getSpace().getKey());
			// COPY_AND_TRASH: a copy with comments, attachments and labels; the original trashed
			Page copy = pages.getPage("CPArchive", "Copied");
			assertEquals("a comment", copy.getComments().get(0).getBodyAsString());
			assertEquals("a.txt", copy.getAttachments().get(0).getFileName());
			assertTrue(copy.getLabels().toString().contains("mytag"), copy.getLabels().toString());
			assertTrue(pages.getPage(copied).isDeleted());
			// TRASH: trashed, no archive space; the blacklisted space left alone
			assertTrue(pages.getPage(trashed).isDeleted());
			// TRASH needs no archive space, so none is created.
			assertNull(host.getBean(SpaceManager.class).getSpace("TRArchive"));
			assertFalse(pages.getPage(black).isDeleted());

			String mail = host.run("mail");
			// bob authored both Old and Stale, so one mail lists both, each with its own reason.
			assertTrue(mail.contains("mail to bob: 2 page(s) archived"), mail);
			assertTrue(mail.contains("(you get this as AUTHOR)"), mail);
			assertTrue(mail.contains(">Old</a>: labeled with archive by bob</li>"), mail);
			// "100+ days" echoes pageArchivingAge=100 from SAVE.
			assertTrue(mail.contains(">Stale</a>: not updated for 100+ days</li>"), mail);
			assertTrue(mail.contains("mail to carol: 2 page(s) archived"), mail);
			assertTrue(mail.contains("(you get this as LAST_MODIFIER)"), mail);
			assertTrue(mail.contains("mail to admin: 1 page(s) archived"), mail);
			assertTrue(mail.contains("(you get this as SPACE_CREATOR)"), mail);
			assertTrue(mail.contains("(you get this as SPACE_ADMIN)"), mail);
			assertTrue(mail.contains("5 mail(s) sent"), mail);

			String events = host.run("get /admin/plugins/archiving/event-stream-page.action type=A");
			// The stream is filtered on event type A; nothing from BL may appear in it.
			assertTrue(events.contains("data-event-type=\\\"A\\\">2</a> pages archived"), events);
			assertFalse(events.contains("BL</span>"), events);
		}
	}

	@Test
	void archivesByAgeAndViewAgeWithTheOperator() throws Exception {
		try (Host host = licensedHost()) {
			PageManager pages = host.getBean(PageManager.class);
			for (String space : new String[] {"A1", "A2", "A3"}) {
				host.run("space " + space + " Space " + space);
			}
			// Three spaces, each indexed with a different initial view date, so that the age rule
			// and the view-age rule disagree.
			long oldViewed = page(host, "A1 OldViewed date=2010-01-01");
			long freshNotViewed = page(host, "A2 FreshNotViewed");
			long oldNotViewed = page(host, "A3 OldNotViewed date=2010-01-01");
			String index = "post /archiving/start-indexing.action pageViewInitializationType=";
			// A fixed view date ten days back counts as a recent view, well inside the 100-day
			// view age, while the page itself is old.
			host.run(index + "FIXED pageViewInitialDate=" + LocalDate.now().minusDays(10) + " key=A1");
			host.run("tasks");
			// FreshNotViewed is new, but its initial view date of 2010 is old.
			host.run(index + "FIXED pageViewInitialDate=2010-01-01 key=A2");
			host.run("tasks");
			// LAST_UPDATE sets the view date to the page's 2010 update, so OldNotViewed fails both
			// rules.
			host.run(index + "LAST_UPDATE key=A3");
			host.run("tasks");
			String rules = " archivingStrategyType=TRASH pageArchivingBehaviour=pageArchivingByAgeEnabled,pageArchivingByViewAgeEnabled";
			for (String space : new String[] {"A1", "A2", "A3"}) {
				// With pageArchivingOperatorAnd_and, a page needs both age and view age beyond 100
				// days, so only A3's page is trashed.
				host.run(SAVE + space + rules + ",pageArchivingOperatorAnd_and");
			}
			archive(host);
			assertFalse(pages.getPage(oldViewed).isDeleted());
			assertFalse(pages.getPage(freshNotViewed).isDeleted());
			assertTrue(pages.getPage(oldNotViewed).isDeleted());

			// Saving again without the and flag lets either rule alone suffice, as the assertions
			// after the second run show.
			host.run(SAVE + "A1" + rules);
			host.run(SAVE + "A2" + rules);
			archive(host);
			assertTrue(pages.getPage(oldViewed).isDeleted());
			assertTrue(pages.getPage(freshNotViewed).isDeleted());
		}
	}

	@Test
	void archivesByLabelWithAReasonAndFindsExpiredAndNotViewedPages() throws Exception {
		try (Host host = licensedHost()) {
			PageManager pages = host.getBean(PageManager.class);
			host.run("space LB Labels");
			long noReason = page(host, "LB NoReason");
			host.run("label " + noReason + " archive");
			long withReason = page(host, "LB WithReason");
			host.run("label " + withReason + " archive");
			// A comment starting "#archive" supplies the reason; it is shown as "(outdated)" in
			// the mail.
			host.getBean(CommentManager.class).addCommentToObject(pages.getPage(withReason), null, "#archive outdated");
			long expiring = page(host, "LB Expiring");
			host.run("label " + expiring + " expire-20/1/1");
			page(host, "LB Old date=2010-01-01");
			long kept = page(host, "LB Kept date=2010-01-01");
			host.run("label " + kept + " noarchive");
			// LAST_UPDATE makes the view dates follow the pages' last updates.
			host.run("post /admin/plugins/archiving/start-indexing.action pageViewInitializationType=LAST_UPDATE");
			host.run("tasks");
			// archivingReasonRequired means a page labelled archive with no reason is skipped
			// rather than archived.
			host.run(SAVE + "LB archivingStrategyType=TRASH pageArchivingBehaviour="
					+ "pageArchivingByLabelEnabled,archivingReasonRequired,notifyAuthorOnPageArchiving");

			String result = archive(host);
			assertTrue(result.contains("<td>Pages trashed</td><td>1</td>"), result);
			assertTrue(result.contains("<td>Pages skipped</td><td>1</td>"), result);
			assertTrue(result.contains("<td>Pages not viewed</td><td>1</td>"), result);
			assertTrue(result.contains("<td>Pages expired</td><td>2</td>"), result);
			assertTrue(pages.getPage(withReason).isDeleted());
			// NoReason is counted as skipped and is reported in its own "missing reason" mail.
			assertFalse(pages.getPage(noReason).isDeleted());
			String mail = host.run("mail");
			assertTrue(mail.contains(">WithReason</a>: labeled with archive by admin (outdated)</li>"), mail);
			assertTrue(mail.contains("mail to admin: 1 page(s) not archived (missing reason)"), mail);
			assertTrue(mail.contains("(you get this as LABELER)"), mail);
			assertTrue(mail.contains("mail to admin: 2 page(s) expired"), mail);
			assertTrue(mail.contains(">Expiring</a></li>"), mail);
			assertTrue(mail.contains("mail to admin: 1 page(s) not viewed recently"), mail);
			// Kept's noarchive label keeps it out of every mail.
			assertFalse(mail.contains(">Kept</a>"), mail);
			String events = host.run("get /archiving/event-stream-page.action key=LB type=*");
			assertTrue(events.contains("data-event-type=\\\"S\\\">1</a> page skipped"), events);
			assertTrue(events.contains("data-event-type=\\\"A\\\">1</a> page archived"), events);
			assertTrue(events.contains("data-event-type=\\\"E\\\">2</a>"), events);
		}
	}

	@Test
	void runsAsTheConfiguredActorOnly() throws Exception {
		try (Host host = licensedHost()) {
			PageManager pages = host.getBean(PageManager.class);
			// Two candidate actors: bob, who is refused, and admin2, who is accepted.
			host.run("user admin2 admin");
			host.run("user bob");
			host.run("space AC Actor");
			long old = page(host, "AC Old date=2010-01-01");
			host.run("post /admin/plugins/archiving/start-indexing.action");
			host.run("tasks");
			String config = " archivingStrategyType=TRASH pageArchivingBehaviour=pageArchivingByAgeEnabled pageArchivingActor=";
			host.run(SAVE + "AC" + config + "bob");
			// A refused actor leaves the user who asked logged in.
			assertThrows(ArchivingActorInvalidException.class, () -> host.getBean(ContentLifecycleActorHelper.class)
					.withArchivingActor(host.getBean(SpaceManager.class).getSpace("AC"), space -> null));
			// The thread's user is still the one who asked, so a refused actor does not leave the
			// session switched.
			assertEquals("admin", AuthenticatedUserThreadLocal.getUsername());
			archive(host);
			// The run skips AC instead of acting as bob.
			assertFalse(pages.getPage(old).isDeleted(), "bob is no administrator: the space is skipped");
			host.run(SAVE + "AC" + config + "admin2");
			archive(host);
			// With admin2 as the actor, the same run trashes the page.
			assertTrue(pages.getPage(old).isDeleted());
		}
	}

	@Test
	void copyAndTrashRecordsAParentPageWithItsOwnArchiving() throws Exception {
		try (Host host = licensedHost()) {
			host.run("user bob");
			host.run("user carol");
			host.run("space CP Space CP");
			host.run("login bob");
			long parent = page(host, "CP Parent");
			// bob creates and labels Parent; carol creates and labels Child, so each page has a
			// different last modifier.
			host.run("label " + parent + " archive");
			host.run("login carol");
			host.run("label " + page(host, "CP Child parent=" + parent) + " archive");
			host.run("login admin");
			host.run(SAVE + "CP archivingStrategyType=COPY_AND_TRASH pageArchivingBehaviour=pageArchivingByLabelEnabled,notifyLastModifierOnPageArchiving");
			archive(host);
			// With these ids the child's branch is copied first, parent included: the parent's copy
			// still goes to its own last modifier.
			String mail = host.run("mail");
			// Each last modifier gets one mail, for one page only.
			assertTrue(mail.contains("mail to bob: 1 page(s) archived") && mail.contains("mail to carol: 1 page(s) archived"), mail);
		}
	}
}
