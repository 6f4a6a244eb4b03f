/*
 * Exercises each page quick action by posting to /archiving/quick-action-<name>.action for page 4.
 * The page's labels, versions, comments and sent mail are then read back through the host's beans
 * and commands. The init request returns JSON lists of primary and secondary actions for a status
 * code, plus context such as a label's date. The other actions return a messageCode or
 * validationErrors. A new host is booted and closed around each test, so labels and configurations
 * do not carry over between tests.
 */
package com.galbevel.confluence.plugin.archiving.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.standin.Host;
import com.atlassian.confluence.user.UserAccessor;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The page quick actions (ArchivingQuickAction) as the descriptor maps them under /archiving, on a page "Welcome"
 * (id 4, child "Child" id 5) of space DOC.
 */
class ArchivingQuickActionTest {

	private Host host;

	@BeforeEach
	void boot() throws Exception {
		// Welcome must be created before Child, whose parent=4 refers to it, and the login must
		// come before the space is created.
		host = Host.boot();
		for (String line : new String[] {"user admin admin", "user bob", "login admin", "space DOC Documentation",
				"page DOC Welcome", "page DOC Child parent=4"}) {
			host.run(line);
		}
	}

	@AfterEach
	void close() {
		host.close();
	}

	/**
	 * Every action targets page 4. The params are appended as further key=value pairs, and quoted
	 * values keep their spaces.
	 */
	private String post(String action, String params) {
		return host.run("post /archiving/quick-action-" + action + ".action pageId=4 " + params);
	}

	private Page page(long id) {
		return host.getBean(PageManager.class).getPage(id);
	}

	/**
	 * Sorting the names makes the comparisons independent of label order.
	 */
	private List<String> labels() {
		return page(4).getLabels().stream().map(Label::getName).sorted().collect(Collectors.toList());
	}

	@Test
	void initListsTheActionsOpenForTheStatus() {
		String out = host.run("get /archiving/quick-action-init.action pageId=4 statusCode=up-to-date");
		assertTrue(out.contains("\"primaryActions\" : [ \"discuss\", \"expire\", \"archive\" ]"), out);
		assertTrue(out.contains("\"secondaryActions\" : [ \"exclude\" ]"), out);
		out = host.run("get /archiving/quick-action-init.action pageId=4 statusCode=expired-by-age");
		assertTrue(out.contains("\"primaryActions\" : [ \"discuss\", \"update\", \"confirm\", \"archive\" ]"), out);
		assertTrue(out.contains("\"secondaryActions\" : [ \"expire\", \"exclude\" ]"), out);
		// The upper-case EXCLUDED is still recognised: it gets its own action lists, and nothing
		// is secondary.
		out = host.run("get /archiving/quick-action-init.action pageId=4 statusCode=EXCLUDED");
		assertTrue(out.contains("\"primaryActions\" : [ \"discuss\", \"include\" ]"), out);
		assertTrue(out.contains("\"secondaryActions\" : [ ]"), out);
		// Via an ancestor: only JUMP (with the ancestor) is primary, the page's own actions are secondary.
		out = host.run("get /archiving/quick-action-init.action pageId=4 statusCode=expired-by-label ancestorId=3");
		assertTrue(out.contains("\"primaryActions\" : [ \"jump\" ]"), out);
		assertTrue(out.contains("\"secondaryActions\" : [ \"discuss\", \"expire\", \"archive\", \"exclude\" ]"), out);
		assertTrue(out.contains("\"ancestorId\" : 3"), out);
		// A label offers its undo whatever the status, and fills the action's context.
		post("expire", "date=24/3/15 recursive=true");
		// The recursive expire just posted left the label expire-24/3/15, so unexpire joins the
		// primary actions even though the status is not-viewed.
		out = host.run("get /archiving/quick-action-init.action pageId=4 statusCode=not-viewed");
		assertTrue(out.contains("\"primaryActions\" : [ \"discuss\", \"expire\", \"unexpire\", \"archive\" ]"), out);
		// The label's yy/M/d date 24/3/15 comes back as 2024-03-15.
		assertTrue(out.contains("\"date\" : \"2024-03-15\",\n        \"recursive\" : true"), out);
	}

	@Test
	void expireSetsOneExpireLabelByDateAndUnexpireRemovesIt() {
		// Without recursive, the label name carries -single- between the kind and the date.
		String out = post("expire", "date=24/3/15");
		assertTrue(out.contains("\"messageCode\" : \"smfe\""), out);
		assertTrue(out.contains("\"labelName\" : \"expire-single-24/3/15\""), out);
		assertEquals(List.of("expire-single-24/3/15"), labels());
		// A new expire label replaces the old one.
		assertTrue(post("expire", "date=25/12/1 recursive=true").contains("\"labelName\" : \"expire-25/12/1\""));
		assertEquals(List.of("expire-25/12/1"), labels());
		// The date must be yy/M/d; a refused expire keeps the label.
		assertTrue(post("expire", "date=2025/12/1").contains("\"validationErrors\" : [ \"Invalid date format.\" ]"));
		// Both refusals, the four-digit year and the missing date, leave the existing
		// expire-25/12/1 label in place.
		assertTrue(post("expire", "").contains("\"validationErrors\" : [ \"Expiration date is required.\" ]"));
		assertEquals(List.of("expire-25/12/1"), labels());
		// Unexpire takes no parameters and removes whichever expire label is present.
		assertTrue(post("unexpire", "").contains("\"messageCode\" : \"sue\""));
		assertEquals(List.of(), labels());
		// With expiration tracking by label off, the code warns that the label has no effect.
		host.run("post /archiving/save-configuration.action key=DOC atl_token=t"
				+ " pageExpirationTrackingBehaviour=pageExpirationTrackingByAgeEnabled archivingStrategyType=MOVE");
		// The configuration saved just before posts only expiration tracking by age, and the
		// expire now answers wetd instead of smfe.
		assertTrue(post("expire", "date=24/3/15").contains("\"messageCode\" : \"wetd\""));
	}

	@Test
	void archiveSetsTheArchiveLabelAndPostsTheReason() {
		// With archiveByDate=true the date becomes part of the label. The message becomes both the
		// reason that init reports and a page comment.
		String out = post("archive", "archiveByDate=true date=24/3/15 message=outdated");
		assertTrue(out.contains("\"messageCode\" : \"wad\""), out);
		assertEquals(List.of("archive-single-24/3/15"), labels());
		out = host.run("get /archiving/quick-action-init.action pageId=4 statusCode=to-be-archived-by-label");
		assertTrue(out.contains("\"reason\" : \"outdated\""), out);
		// The comment body carries the message followed by #archive.
		assertTrue(page(4).getComments().get(0).getBodyAsString().contains("outdated #archive"));
		// Without archiveByDate the date is not read; recursive gives the plain label.
		assertTrue(post("archive", "date=bad recursive=true").contains("\"labelName\" : \"archive\""));
		assertEquals(List.of("archive"), labels());
		assertTrue(post("unarchive", "").contains("\"messageCode\" : \"sua\""));
		assertEquals(List.of(), labels());
		// A configuration requiring a reason refuses a blank one, together with a bad date.
		host.run("post /archiving/save-configuration.action key=DOC atl_token=t archivingStrategyType=MOVE"
				+ " pageArchivingBehaviour=pageArchivingByLabelEnabled,archivingReasonRequired");
		// 1/1/1 fails the format check. With no message, both errors come back together, date
		// first, and no label is set.
		out = post("archive", "archiveByDate=true date=1/1/1");
		assertTrue(out.contains("\"validationErrors\" : [ \"Invalid date format.\", \"Reason is required.\" ]"), out);
		assertEquals(List.of(), labels());
		// After the configuration that enables archiving by label, the same kind of request
		// answers smfa rather than the wad of the first archive. Without archiveByDate the label
		// has no date part.
		assertTrue(post("archive", "message=old").contains("\"messageCode\" : \"smfa\""));
		assertEquals(List.of("archive-single"), labels());
	}

	@Test
	void excludeSetsOneNoarchiveLabelAndIncludeRemovesIt() {
		// A non-recursive exclude gives noarchive-single and a recursive one gives the plain
		// noarchive, each replacing the other.
		assertTrue(post("exclude", "").contains("\"messageCode\" : \"sefa\""));
		assertEquals(List.of("noarchive-single"), labels());
		assertTrue(post("exclude", "recursive=true").contains("\"labelName\" : \"noarchive\""));
		assertEquals(List.of("noarchive"), labels());
		assertTrue(post("include", "").contains("\"messageCode\" : \"si\""));
		assertEquals(List.of(), labels());
	}

	@Test
	void aUserWhoMayOnlyViewThePageIsRefused() {
		// The admin sets noarchive-single first, so a refused include visibly leaves that label in
		// place.
		post("exclude", "");
		SpaceManager spaces = host.getBean(SpaceManager.class);
		// Bob is granted view permission on DOC here, and nothing more.
		host.getBean(SpacePermissionManager.class).savePermission(SpacePermission.createUserSpacePermission(
				SpacePermission.VIEWSPACE_PERMISSION, spaces.getSpace("DOC"), host.getBean(UserAccessor.class).getUserByName("bob")));
		host.run("login bob");
		// Viewing is enough for init to succeed, while the actions that change the page answer ena
		// and change nothing.
		assertTrue(host.run("get /archiving/quick-action-init.action pageId=4").startsWith("result: success"));
		assertTrue(post("include", "").contains("\"messageCode\" : \"ena\""));
		assertTrue(post("expire", "date=24/3/15").contains("\"messageCode\" : \"ena\""));
		assertTrue(post("archive", "").contains("\"messageCode\" : \"ena\""));
		// Nothing to remove: allowed.
		assertTrue(post("unarchive", "").contains("\"messageCode\" : \"sua\""));
		// The refused include kept the label, and the refused archive added no comment.
		assertEquals(List.of("noarchive-single"), labels());
		assertTrue(page(4).getComments().isEmpty());
	}

	@Test
	void confirmAddsAVersionToThePageOrItsTree() {
		// A confirm with no message adds one version whose comment is Confirmed.
		int version = page(4).getVersion();
		assertTrue(post("confirm", "").contains("\"messageCode\" : \"sc\""));
		assertEquals("Confirmed.", page(4).getVersionComment());
		assertEquals(version + 1, page(4).getVersion());
		int childVersion = page(5).getVersion();
		// The message is trimmed and appended after "Confirmed:", and recursive carries the
		// confirm to the child, page 5.
		post("confirm", "recursive=true message=\" still right \"");
		assertEquals("Confirmed: still right", page(5).getVersionComment());
		assertEquals(childVersion + 1, page(5).getVersion());
		// An expire label stays after a confirm, and the code says so.
		host.run("post /archiving/save-configuration.action key=DOC atl_token=t"
				+ " pageExpirationTrackingBehaviour=pageExpirationTrackingByLabelEnabled archivingStrategyType=MOVE");
		post("expire", "date=20/1/1");
		// Label tracking is switched on first, so the expire label dated 20/1/1 counts, and
		// confirm then answers wcre instead of sc.
		assertTrue(post("confirm", "").contains("\"messageCode\" : \"wcre\""));
	}

	@Test
	void recursiveConfirmTakesAtMostOneHundredPages() {
		// The 98 pages P2 to P99, plus Welcome and Child, make a subtree of 100, a count that
		// includes page 4 itself.
		for (int i = 2; i <= 99; i++) {
			host.run("page DOC P" + i + " parent=4");
		}
		assertEquals(100, host.getBean(PageManager.class).countPagesInSubtree(page(4)));
		// A subtree of exactly 100 is accepted.
		assertTrue(post("confirm", "recursive=true").contains("\"messageCode\" : \"sc\""));
		// One more page under Child makes 101, one over the limit.
		host.run("page DOC P100 parent=5");
		int version = page(4).getVersion();
		String out = post("confirm", "recursive=true");
		assertTrue(out.contains("101 pages would be confirmed. Maximum 100 is allowed"), out);
		// The refused recursive confirm leaves page 4's version as it was.
		assertEquals(version, page(4).getVersion());
	}

	@Test
	void discussMailsTheRecipientsAndCountsTheFailedOnes() {
		// Of bob, the empty entry and nobody, exactly one delivery failed, and only bob's mail
		// went out.
		String out = post("discuss", "recipients=bob,,nobody message=\" Still needed? \"");
		assertTrue(out.contains("\"messageCode\" : \"edens\""), out);
		assertTrue(out.contains("\"failedEmails\" : 1"), out);
		out = host.run("mail");
		assertTrue(out.contains("mail to bob: Discussion on \"Welcome\""), out);
		// The message arrives trimmed, as "Still needed?".
		assertTrue(out.contains("Still needed?") && out.contains("1 mail(s) sent"), out);
		// When every recipient is reached, the code is sdes.
		assertTrue(post("discuss", "recipients=bob message=hi").contains("\"messageCode\" : \"sdes\""));
		// A lone comma counts as no recipient and a blank message as no message, and both errors
		// are returned.
		out = post("discuss", "recipients=, message=\" \"");
		assertTrue(out.contains("[ \"At least one recipient is required.\", \"Message is required.\" ]"), out);
		// The listing counts only mail sent since the previous mail command: the one mail to bob
		// from the sdes request, and none from the refused one. The leading newline keeps a count
		// such as 11 from matching.
		assertTrue(host.run("mail").contains("\n1 mail(s) sent"));
	}
}
