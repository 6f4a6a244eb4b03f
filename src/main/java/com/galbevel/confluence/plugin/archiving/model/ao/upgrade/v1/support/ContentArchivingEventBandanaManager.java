/*
 * Reads and writes the legacy event streams that are kept per space in Bandana as XStream XML.
 * Loading rewrites old class names in the XML, deserializes a TreeSet ordered newest first, and
 * trims it to 300 events. getEvents merges the streams of all global spaces into one set capped at
 * 900. createEvents loads a space's stream, adds the new events and saves it back, trimming to 240
 * once it exceeds 300. The SpaceManager and BandanaManager must be set before any method runs,
 * which the constructor does through container autowiring.
 */
package com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.spring.container.ContainerManager;
import com.google.common.collect.Iterables;
import com.galbevel.confluence.plugin.archiving.service.support.StableXStream;
import com.thoughtworks.xstream.XStream;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import static java.lang.String.format;

@Deprecated
public final class ContentArchivingEventBandanaManager {

	private static Logger log = Logger.getLogger(ContentArchivingEventBandanaManager.class);

    private static final String EVENT_STREAM_BANDANA_KEY = "com.galbevel.confluence.plugin.archiving.space.events";
    /**
     * getEvents caps the merged stream of all spaces at three times this, 900.
     */
    private static final int EVENT_STREAM_MAX_LENGTH_PER_SPACE = 300;

	private SpaceManager spaceManager;
	private BandanaManager bandanaManager;

	private XStream xstream = new StableXStream();

	public ContentArchivingEventBandanaManager() {
	    ContainerManager.autowireComponent(this);
	}

	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}

	public void setBandanaManager(BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}

	/**
	 * @return an ordered set of events sorted from newer to older ones
	 */
	public SortedSet<GlobalContentArchivingEvent> getEvents() {
	    log.debug("Aggregating global events");

		// Ordered by GlobalContentArchivingEvent.compareTo: newest first, ties by space key. A
		// second event with the same date and space key is not added.
		SortedSet<GlobalContentArchivingEvent> events = new TreeSet<GlobalContentArchivingEvent>();

		List<Space> spaces = spaceManager.getAllSpaces(SpacesQuery.newQuery().withSpaceType(SpaceType.GLOBAL).build());
		for (Space space: spaces) {
    		SortedSet<ContentArchivingEvent> eventsInSpace = getEventsBySpace(space);
    		for (ContentArchivingEvent event: eventsInSpace) {
    		    // Wrapping each event with its space key keeps same-instant events of different
    		    // spaces apart in the merged set.
    		    events.add(new GlobalContentArchivingEvent(space.getKey(), event));
    		}
		}

		events = limitAndSortEventStream(events, EVENT_STREAM_MAX_LENGTH_PER_SPACE * 3);

		log.debug(format("%d global events aggregated", events.size()));
		return events;
	}

	public SortedSet<ContentArchivingEvent> getEventsBySpace(Space space) {
	    SortedSet<ContentArchivingEvent> events = loadEvents(space);
        log.trace(format("%d events found for <%s>", events.size(), space.getKey()));
		return events;
	}

	public ContentArchivingEvent getEvent(Space space, long timestamp) {
		for (ContentArchivingEvent event: getEventsBySpace(space)) {
			// Exact millisecond match; the stream is newest first, so the first hit is returned,
			// or null when none matches.
			if (event.getDate().getTime() == timestamp) return event;
		}
		return null;
	}

	public ContentArchivingEvent getLastEventOfType(Space space, char type) {
		for (ContentArchivingEvent event: getEventsBySpace(space)) {
			// Iteration runs newest first, so this is the latest event of that type.
			if (event.getType() == type) return event;
		}
		return null;
	}

	public void createEvent(Space space, ContentArchivingEvent event) {
		createEvents(space, Collections.singleton(event));
	}

	public void createEvents(Space space, Collection<ContentArchivingEvent> events) {
		for (ContentArchivingEvent event: events) {
			log.debug(format("Creating event for <%s>: '%c' (%d actions)",
					space.getKey(), event.getType(), event.getActionToPageIds().keySet().size()));
		}

		SortedSet<ContentArchivingEvent> allEvents = getEventsBySpace(space);
		// The loaded set compares by date alone, so an event whose date equals one already stored
		// is not added.
		allEvents.addAll(events);
		saveEvents(space, allEvents);
	}

    private SortedSet<ContentArchivingEvent> loadEvents(Space space) {
        Object persistentObject = bandanaManager.getValue(new ConfluenceBandanaContext(space), EVENT_STREAM_BANDANA_KEY);
        SortedSet<ContentArchivingEvent> events;
        // No stored value yields an empty stream; a stored value is expected to be the XML string.
        events = persistentObject != null ?
                (TreeSet<ContentArchivingEvent>) xstream.fromXML(rewriteEventsXml((String) persistentObject))
                : new TreeSet<ContentArchivingEvent>();

        return limitAndSortEventStream(events, EVENT_STREAM_MAX_LENGTH_PER_SPACE);
    }

    private void saveEvents(Space space, SortedSet<ContentArchivingEvent> events) {
        Set<ContentArchivingEvent> persistableEvents =
                limitAndSortEventStream(events, EVENT_STREAM_MAX_LENGTH_PER_SPACE, EVENT_STREAM_MAX_LENGTH_PER_SPACE * 4 / 5);
        String xml = xstream.toXML(persistableEvents);
        bandanaManager.setValue(new ConfluenceBandanaContext(space), EVENT_STREAM_BANDANA_KEY, xml);
    }

    /**
     * Rewrites legacy class names in the stored XML so that it deserializes
     * into the current classes.
     */
    @SuppressWarnings("deprecation")
    private static String rewriteEventsXml(String xml) {
        String rewrittenXml;
        // The "-1" class name must be rewritten before the general ContentArchivingEvent
        // replacement below, which would otherwise change its prefix first and leave it unmatched.
        // Later steps chain: old bandana and util names map to intermediate names, which the last
        // two replacements map to the support package.
        rewrittenXml = StringUtils.replace(xml, "com.galbevel.confluence.plugin.archiving.model.ContentArchivingEvent-1", "com.galbevel.confluence.plugin.archiving.model.util.ActionPageMap");
        rewrittenXml = StringUtils.remove(rewrittenXml, "val_DOLLAR_");
        rewrittenXml = StringUtils.replace(rewrittenXml, "com.galbevel.confluence.plugin.archiving.model.util.PageMap", "com.galbevel.confluence.plugin.archiving.model.util.ActionPageMap");

        rewrittenXml = StringUtils.replace(rewrittenXml, "com.galbevel.confluence.plugin.archiving.model.bandana.ContentArchivingEvent", "com.galbevel.confluence.plugin.archiving.model.ContentArchivingEvent");

        rewrittenXml = StringUtils.replace(rewrittenXml,
                "com.galbevel.confluence.plugin.archiving.model.ContentArchivingEvent",
                "com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support.ContentArchivingEvent");
        rewrittenXml = StringUtils.replace(rewrittenXml,
                "com.galbevel.confluence.plugin.archiving.model.util.ActionPageMap",
                "com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support.ActionPageMap");

        log.trace("Rewritten XML before deserialization:\n" + rewrittenXml);
        return rewrittenXml;
    }

    /**
     * When the stream has more than limitFrom events, its first (newest) limitTo events are copied
     * into a new TreeSet. Otherwise the same set is returned.
     */
    private static <T extends ContentArchivingEvent> SortedSet<T> limitAndSortEventStream(
            SortedSet<T> events, int limitFrom, int limitTo) {
        SortedSet<T> limitedEvents = null;
        if (events.size() > limitFrom) {
            limitedEvents = new TreeSet<T>();
            // Iterables.limit takes the first limitTo events in the set's order, that is the
            // newest.
            Iterables.addAll(limitedEvents, Iterables.limit(events, limitTo));
            log.debug(format("%d events limited to %d", events.size(), limitedEvents.size()));
        } else {
            limitedEvents = events;
        }
        return limitedEvents;
    }

    private static <T extends ContentArchivingEvent> SortedSet<T> limitAndSortEventStream(
            SortedSet<T> events, int limitTo) {
        // With equal bounds the stream is cut to exactly limitTo events only when it is longer.
        return limitAndSortEventStream(events, limitTo, limitTo);
    }
}
