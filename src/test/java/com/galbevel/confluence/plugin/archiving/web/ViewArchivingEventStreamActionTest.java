/*
 * Exercises the archiving event stream through a booted Host and string-matches the rendered
 * output of the event-stream, event-stream-page and event-details actions, with quotes escaped as
 * they appear there. boot makes two users, logs in as admin, creates spaces DOC and OPS and keeps
 * the ids of pages Zeta and Alpha in fields. Tests either let a licensed archiving run create an
 * event or write events directly through event, which fixes their dates, types and users. The
 * event ids asserted follow the order in which events are created in each fresh host.
 */
package com.galbevel.confluence.plugin.archiving.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.standin.Host;
import com.atlassian.upm.api.license.PaidLicense;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingEvent;
import com.galbevel.confluence.plugin.archiving.model.type.ArchivingEventType;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingEventManager;

import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The archiving event stream (ViewArchivingEventStreamAction): its screen, its pages of event lines and one
 * event's details, global and per space.
 */
class ViewArchivingEventStreamActionTest {

	/**
	 * Ids of pages Zeta and Alpha in DOC, set by boot and reused as label targets and event page
	 * ids.
	 */
	private long zeta;
	private long alpha;

	private Host boot() throws Exception {
		Host host = Host.boot();
		for (String line : new String[] {"user admin admin", "user john.smith", "login admin", "space DOC Documentation",
				"space OPS Operations"}) {
			host.run(line);
		}
		// The page command answers with the new page id plus whitespace, so it is trimmed before
		// parsing.
		zeta = Long.parseLong(host.run("page DOC Zeta").trim());
		alpha = Long.parseLong(host.run("page DOC Alpha").trim());
		return host;
	}

	/**
	 * Set.of rejects a duplicate id with IllegalArgumentException and a null id with
	 * NullPointerException. Passing no ids gives an empty set, as the OPS event does.
	 */
	private void event(Host host, String space, Date date, ArchivingEventType type, String user, Long... ids) {
		host.getBean(ContentArchivingEventManager.class)
				.createEvent(new ContentArchivingEvent(space, date, type, user, Set.of(ids), 0));
	}

	@Test
	void aLicensedRunShowsInTheStream() throws Exception {
		try (Host host = boot()) {
			// With the license installed, the stream screen reports "Licensed: true".
			PaidLicense.install(host);
			// This label on Zeta is what the DOC run acts on, producing event 1 of type E for one
			// page.
			host.run("label " + zeta + " expire-single-20/1/1");
			// job is used only as extra failure text for the event-line assertion.
			String job = host.run("post /archiving/run-archiving.action key=DOC") + host.run("tasks");
			String out = host.run("get /admin/plugins/archiving/event-stream.action");
			assertTrue(out.contains("result: success") && out.contains("Licensed: true"), out);
			// type=* asks for every event type. key=DOC limits the page to that space.
			out = host.run("get /archiving/event-stream-page.action key=DOC type=*");
			// With a count of 1, the line reads "page are expired" with the count as the link
			// text.
			assertTrue(out.contains("DOC</span> &mdash; <a href=\\\"#\\\" data-event-id=\\\"1\\\" data-event-type=\\\"E\\\">1</a> "
					+ "page are expired"), job + out);
			out = host.run("get /archiving/event-details.action key=DOC eventId=1");
			assertTrue(out.contains("\"eventTitle\" : \"1 pages are expired\"") && out.contains(">Zeta</a>"), out);
		}
	}

	@Test
	void pagesGroupEventsByDateAndSpaceWithDisplayNames() throws Exception {
		try (Host host = boot()) {
			// The three events given this same Date form one line. Event 4, stamped at the current
			// time, is newer and gets a line of its own.
			Date date = new Date(System.currentTimeMillis() - 60_000);
			event(host, "DOC", date, ArchivingEventType.EXPIRED, "john.smith", zeta, alpha);
			event(host, "DOC", date, ArchivingEventType.SKIPPED, "john.smith", alpha);
			// An event with no user and no pages renders as "No page needs to be archived".
			event(host, "OPS", date, ArchivingEventType.ARCHIVED, null);
			// "gone" is not a created user, so the line shows the name as stored.
			event(host, "DOC", new Date(), ArchivingEventType.ARCHIVED, "gone", zeta);
			String out = host.run("get /admin/plugins/archiving/event-stream-page.action type=*");
			// Newest first; one line per date and space; the user of the line's first event by display name.
			assertTrue(out.contains("data-event-id=\\\"4\\\" data-event-type=\\\"A\\\">1</a> page archived by gone"), out);
			assertTrue(out.contains("OPS</span> &mdash; No page needs to be archived <small"), out);
			assertTrue(out.contains("data-event-id=\\\"2\\\" data-event-type=\\\"S\\\">1</a> page skipped, "
					+ "<a href=\\\"#\\\" data-event-id=\\\"1\\\" data-event-type=\\\"E\\\">2</a> pages are expired by John Smith"), out);
			// All four events fit on one page, so hasMore is false and the oldest id shown is 1.
			assertTrue(out.contains("\"earliestEventId\" : 1") && out.contains("\"hasMore\" : false"), out);
			// Type codes and the before cursor filter; a space sees its own events.
			out = host.run("get /admin/plugins/archiving/event-stream-page.action type=AU");
			// Only the ARCHIVED events 3 and 4 match A or U.
			assertTrue(out.contains("archived by gone") && out.contains("OPS") && !out.contains("expired"), out);
			// before=4 drops event 4 and later events, and key=DOC drops OPS.
			out = host.run("get /archiving/event-stream-page.action key=DOC type=* before=4");
			assertTrue(out.contains("\"earliestEventId\" : 1") && !out.contains("OPS") && !out.contains("gone"), out);
			// One event's pages, sorted by title, and its user by display name.
			out = host.run("get /archiving/event-details.action key=DOC eventId=1");
			assertTrue(out.contains("\"eventTitle\" : \"2 pages are expired by John Smith\""), out);
			// (?s) lets .* span line breaks. Alpha must come before Zeta even though Zeta was
			// created first.
			assertTrue(out.matches("(?s).*>Alpha</a>.*>Zeta</a>.*"), out);
		}
	}

	@Test
	void aPageHoldsThirtyEvents() throws Exception {
		try (Host host = boot()) {
			// Dates 1,000,000 ms apart give 31 UPDATED events whose ids 1..31 follow their dates.
			for (int i = 0; i < 31; i++) {
				event(host, "DOC", new Date(1_000_000L * i), ArchivingEventType.UPDATED, null, zeta);
			}
			String out = host.run("get /archiving/event-stream-page.action key=DOC type=U");
			// Newest first, a page of 30 holds events 31 down to 2, leaving event 1 for the next
			// page.
			assertTrue(out.contains("\"earliestEventId\" : 2") && out.contains("\"hasMore\" : true"), out);
			// before=2 returns the last remaining event, after which nothing more is left.
			out = host.run("get /archiving/event-stream-page.action key=DOC type=U before=2");
			assertTrue(out.contains("\"earliestEventId\" : 1") && out.contains("\"hasMore\" : false"), out);
		}
	}
}
