/*
 * Writes per-space event streams into Bandana with the older manager inside the boot callback, so
 * they are there when the plug-in's upgrade reads them. It then checks the migrated
 * ARCHIVING_EVENT rows through the event stream pages, the event details page and
 * ContentArchivingEventManager. The HTML assertions match markup escaped inside JSON, hence the
 * backslashed quotes. Each test covers one migration rule: splitting events by action, mapping
 * types, capping page sets, old class names, skipping personal spaces, stream length, and events
 * that share one instant.
 */
package com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.standin.Host;
import com.atlassian.fugue.Option;
import com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support.ContentArchivingEvent;
import com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support.ContentArchivingEventBandanaManager;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingEventManager;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

/**
 * Model version 1: the per-space event streams an older plug-in kept in Bandana become ARCHIVING_EVENT rows, one per
 * action and page set. The streams are written by the plug-in's own Bandana manager of that time.
 */
class ContentArchivingEventMigratorTaskTest {

    /**
     * NAME is the package prefix; EVENTS is the Bandana key of a space's stream, which one test
     * rewrites directly.
     */
    private static final String NAME = "com.galbevel.confluence.plugin.archiving.";
    private static final String EVENTS = NAME + "space.events";

    /** Creates the space and stores the events in its stream as the older plug-in did. */
    private static Space store(Host host, String key, ContentArchivingEvent... events) {
        host.run("space " + key + " Space " + key);
        Space space = host.getBean(SpaceManager.class).getSpace(key);
        // The events are written in one call, in the order given.
        new ContentArchivingEventBandanaManager().createEvents(space, List.of(events));
        return space;
    }

    @Test
    void migratesTheEventStreamsOfBandana() throws Exception {
        try (Host host = Host.boot(h -> {
            h.run("user admin admin");
            h.run("login admin");
            // The first event carries two actions: pages 1 and 2 archived, and page 3 skipped.
            store(h, "DOC",
                    new ContentArchivingEvent(new Date(1_000_000), 'A', "admin", "archived", Set.of(1L, 2L), "skipped", Set.of(3L)),
                    new ContentArchivingEvent(new Date(2_000_000), 'O', "admin", "expired", Set.of(1L)),
                    new ContentArchivingEvent(new Date(3_000_000), 'A', "admin", "skipped", Set.of(4L)));
        })) {
            String out = host.run("get /archiving/event-stream-page.action key=DOC type=*");
            // Code 'O' with action "expired" migrates as type E.
            assertTrue(out.contains("data-event-type=\\\"E\\\">1</a> page are expired by Admin"), out);
            // The third event, code 'A' but action "skipped", migrates as type S.
            assertTrue(out.contains("data-event-type=\\\"S\\\">1</a> page skipped by Admin"), out);
            // The first event's two actions show on one line, the two archived pages under event
            // id 1 and type A.
            assertTrue(out.contains("data-event-type=\\\"S\\\">1</a> page skipped, "
                    + "<a href=\\\"#\\\" data-event-id=\\\"1\\\" data-event-type=\\\"A\\\">2</a> pages archived by Admin"), out);
        }
    }

    /**
     * The type rules (an update stays an update), the capped page sets (their omitted count is kept), the class
     * names of the oldest streams (rewritten before reading) and the spaces read (global ones only).
     */
    @Test
    void migratesTypesCountsAndOldClassNamesOfGlobalSpacesOnly() throws Exception {
        // 201 page ids: the migrated set keeps 200 of them and counts the last as omitted, as the
        // details page shows.
        Set<Long> pages = LongStream.rangeClosed(1, 201).boxed().collect(Collectors.toSet());
        try (Host host = Host.boot(h -> {
            h.run("user admin admin");
            h.run("login admin");
            // Code 'U' stays an update, type U, and the output still shows the full count of 201.
            store(h, "DOC", new ContentArchivingEvent(new Date(1_000_000), 'U', "admin", "updated", pages));
            // OLD's event has a null originator.
            Space old = store(h, "OLD", new ContentArchivingEvent(new Date(2_000_000), 'A', null, "archived", Set.of(7L)));
            BandanaManager bandana = h.getBean(BandanaManager.class);
            // The stream is stored as an XML string; the replacements give the event class an
            // older package name and add a class attribute naming an older class on
            // actionToPageIds, both of which the migration must rewrite before reading.
            String xml = (String) bandana.getValue(new ConfluenceBandanaContext(old), EVENTS);
            bandana.setValue(new ConfluenceBandanaContext(old), EVENTS, xml
                    .replace(ContentArchivingEvent.class.getName(), NAME + "model.bandana.ContentArchivingEvent")
                    .replace("<actionToPageIds ", "<actionToPageIds class=\"" + NAME + "model.ContentArchivingEvent-1\" "));
            // MINE is made personal after its stream is stored, so its event is never migrated.
            store(h, "MINE", new ContentArchivingEvent(new Date(3_000_000), 'A', "admin", "archived", Set.of(8L)))
                    .setSpaceType(SpaceType.PERSONAL);
        })) {
            String out = host.run("get /admin/plugins/archiving/event-stream-page.action type=*");
            assertTrue(out.contains("DOC</span> &mdash; <a href=\\\"#\\\" data-event-id=\\\"1\\\" data-event-type=\\\"U\\\">201</a> pages updated"), out);
            assertTrue(out.contains("OLD</span> &mdash; <a href=\\\"#\\\" data-event-id=\\\"2\\\" data-event-type=\\\"A\\\">1</a> page archived"), out);
            assertFalse(out.contains("MINE"), out);
            // Event 1 is DOC's update: 200 page ids listed plus "1 more" for the omitted one.
            assertTrue(host.run("get /admin/plugins/archiving/event-details.action eventId=1").contains("and 1 more pages"));
        }
    }

    /** A stream written past its length keeps, and migrates, its newest 240 events. */
    @Test
    void migratesTheNewestEventsOfALongStream() throws Exception {
        try (Host host = Host.boot(h -> {
            h.run("user admin admin");
            h.run("login admin");
            // 301 events one second apart, each expiring one page.
            store(h, "LONG", LongStream.rangeClosed(1, 301)
                    .mapToObj(t -> new ContentArchivingEvent(new Date(t * 1000), 'O', "admin", "expired", Set.of(t)))
                    .toArray(ContentArchivingEvent[]::new));
        })) {
            Space space = host.getBean(SpaceManager.class).getSpace("LONG");
            // Of 301 events only the newest 240 remain for LONG, so events 1 to 61 are dropped.
            assertEquals(240, host.getBean(ContentArchivingEventManager.class).countEvents(Set.of(), Option.some(space), Option.none()));
        }
    }

    /** Events of different spaces at one instant all migrate, in the task's order (date, space key, type). */
    @Test
    void migratesEventsOfOneInstantInDifferentSpaces() throws Exception {
        // HR's event and OPS's first event share this instant; OPS's second comes 86,400,000 ms,
        // one day, later.
        Date instant = new Date(1_620_288_000_000L);
        try (Host host = Host.boot(h -> {
            h.run("user admin admin");
            h.run("login admin");
            store(h, "HR", new ContentArchivingEvent(instant, 'A', "admin", "archived", Set.of(1L)));
            store(h, "OPS", new ContentArchivingEvent(instant, 'O', "admin", "expired", Set.of(2L)),
                    new ContentArchivingEvent(new Date(instant.getTime() + 86_400_000L), 'O', "admin", "expired", Set.of(3L)));
        })) {
            // Ids follow date, then space key: HR gets 1, OPS at the same instant 2, and OPS's
            // later event 3.
            String out = host.run("get /admin/plugins/archiving/event-stream-page.action type=*");
            assertTrue(out.contains("HR</span> &mdash; <a href=\\\"#\\\" data-event-id=\\\"1\\\" data-event-type=\\\"A\\\">1</a> page archived"), out);
            assertTrue(out.contains("OPS</span> &mdash; <a href=\\\"#\\\" data-event-id=\\\"2\\\" data-event-type=\\\"E\\\">1</a> page are expired"), out);
            assertTrue(out.contains("OPS</span> &mdash; <a href=\\\"#\\\" data-event-id=\\\"3\\\" data-event-type=\\\"E\\\">1</a> page are expired"), out);
        }
    }
}
