/*
 * Creates the ContentArchivingEventAo table and copies every legacy archiving event read from
 * Bandana into it. ContentArchivingEventBandanaManager merges the events of all global spaces.
 * They are then re-sorted oldest first with stableLegacyEventOrdering. Each legacy event is split
 * into one new event per action, with its type chosen by migrateEventType. All new events are
 * written through a ContentArchivingEventManager built on the same ActiveObjects instance, after
 * the entity has been migrated.
 */
package com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingEvent;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentArchivingEventAo;
import com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support.ContentArchivingEventBandanaManager;
import com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support.GlobalContentArchivingEvent;
import com.galbevel.confluence.plugin.archiving.model.type.ArchivingEventType;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingEventManager;

import java.util.SortedSet;

import org.apache.log4j.Logger;

import static com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support.ContentArchivingEvent.ARCHIVED_TYPE;
import static com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support.ContentArchivingEvent.OUTDATED_TYPE;
import static java.lang.String.format;

public class ContentArchivingEventMigratorTask implements ActiveObjectsUpgradeTask {

    private static final Logger log = Logger.getLogger(ContentArchivingEventMigratorTask.class);

    /** The name under which legacy archived events list their skipped pages. */
    private static final String SKIPPED_ACTION = "skipped";


    @Override
    public ModelVersion getModelVersion() {
        // Ties this task to model version 1 of the plugin's ActiveObjects model.
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
        try {
            log.info("Migrating content archiving events from Bandana to ActiveObjects");
            // The table must exist before the manager below inserts rows into it.
            ao.migrate(ContentArchivingEventAo.class);
            log.info("ContentArchivingEventAo entity migrated");

            ContentArchivingEventManager contentArchivingEventManager = new ContentArchivingEventManager(ao);

            SortedSet<GlobalContentArchivingEvent> unsortedLegacyEvents =
                    new ContentArchivingEventBandanaManager().getEvents();
            log.info(format("%d content archiving events found to migrate", unsortedLegacyEvents.size()));

            // Legacy events are sorted by date, space key and type so that they are migrated in a stable order.
            ImmutableList<GlobalContentArchivingEvent> legacyEvents =
                    stableLegacyEventOrdering.immutableSortedCopy(unsortedLegacyEvents);

            log.info(format("%d content archiving events sorted", unsortedLegacyEvents.size()));

            for (GlobalContentArchivingEvent legacyEvent : legacyEvents) {
                log.debug(format("Migrating event { space=%s, date=%s, type=%s, user=%s, %d actions }",
                        legacyEvent.getSpaceKey(),
                        legacyEvent.getDate(),
                        legacyEvent.getType(),
                        legacyEvent.getUser(),
                        legacyEvent.getActionToPageIds().keySet().size()));

                // One event per action, in the map's key order, which is sorted by action name. The
                // action's name decides the migrated type for archived events.
                for (String action : legacyEvent.getActionToPageIds().keySet()) {
                    // Each action yields its own event sharing the legacy space, date and user;
                    // left() is the kept page-ID set and right() the number of omitted pages. A
                    // legacy 'A' event with actions "archived" and "skipped" becomes one ARCHIVED
                    // and one SKIPPED event.
                    ContentArchivingEvent event = new ContentArchivingEvent(
                            legacyEvent.getSpaceKey(),
                            legacyEvent.getDate(),
                            migrateEventType(legacyEvent.getType(), action),
                            legacyEvent.getUser(),
                            legacyEvent.getActionToPageIds().get(action).left(),
                            legacyEvent.getActionToPageIds().get(action).right());

                    contentArchivingEventManager.createEvent(event);
                }
            }

            log.info(format("%d content archiving events were migrated successfully", legacyEvents.size()));
        } catch (RuntimeException ex) {
            log.error("Failed to migrate content archiving events", ex);
            throw ex;
        }
    }

    /**
     * Maps a legacy type character to the new type: 'O' becomes EXPIRED. For 'A', the "skipped"
     * action becomes SKIPPED and any other action ARCHIVED. Any other character is passed to
     * fromCode as a one-character string.
     */
    private static ArchivingEventType migrateEventType(char eventType, String action) {
        if (OUTDATED_TYPE == eventType) {
            return ArchivingEventType.EXPIRED;
        } else if (ARCHIVED_TYPE == eventType) {
            return SKIPPED_ACTION.equals(action) ?
                    ArchivingEventType.SKIPPED :
                    ArchivingEventType.ARCHIVED;
        } else {
            // For example, the legacy 'U' type is looked up as the code "U".
            return ArchivingEventType.fromCode(String.valueOf(eventType));
        }
    }

    /**
     * Oldest first, the reverse of the legacy newest-first set, so rows are created in
     * chronological order. Ties on date fall to space key, then to the type character: two events
     * at the same instant in spaces "DEV" and "HR" go DEV first.
     */
    private static Ordering<GlobalContentArchivingEvent> stableLegacyEventOrdering =
            new Ordering<GlobalContentArchivingEvent>() {
        @Override
        public int compare(GlobalContentArchivingEvent left, GlobalContentArchivingEvent right) {
            int c = left.getDate().compareTo(right.getDate());
            if (c != 0) {
                return c;
            }
            c = left.getSpaceKey().compareTo(right.getSpaceKey());
            if (c != 0) {
                return c;
            }
            // Compares the type characters by code value, so 'A' sorts before 'O'.
            return Character.valueOf(left.getType()).compareTo(Character.valueOf(right.getType()));
        }
    };
}
