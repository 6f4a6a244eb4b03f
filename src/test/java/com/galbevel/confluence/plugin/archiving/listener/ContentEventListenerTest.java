/*
 * Exercises the content event listener by creating, editing, copying and attaching through the
 * host, then reading each page's last update back through ContentUpdateTracker, which looks in
 * both the journal and the stored table. The helper update renders that result as "TYPE by user",
 * so the assertions compare plain strings. The tests cover how child updates reach ancestors, the
 * triggers, content and spaces that are skipped, updates made with no one logged in, and what a
 * new space gets from the default global configuration.
 */
package com.galbevel.confluence.plugin.archiving.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.PageUpdateTrigger;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.standin.Host;
import com.atlassian.event.api.EventPublisher;
import com.galbevel.confluence.plugin.archiving.model.ContentUpdate;
import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentEventIndexer;
import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentUpdateTracker;

import java.io.ByteArrayInputStream;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Update tracking: the listener journals page creations, edits, copies and attachments of the logged-in user
 * (child updates on the ancestors), and marks new spaces indexed.
 */
class ContentEventListenerTest {

    /** The page-event subclass the host fires on a copy; the listener knows it by its simple name only. */
    static class PageCopyEvent extends PageEvent {
        /**
         * The event source is a throwaway Object; the listener tells this event apart only by its
         * class's simple name.
         */
        PageCopyEvent(Page page) {
            super(new Object(), page, false);
        }
    }

    @Test
    void journalsEditsAndAttachmentsWithChildUpdatesOnAncestors() throws Exception {
        try (Host host = Host.boot()) {
            host.run("user admin admin");
            host.run("user bob admin");
            host.run("login admin");
            host.run("space DOC Documentation");
            // Each page command prints the new page's id, which id parses; the chain is Parent,
            // Child, Grandchild.
            long parent = id(host.run("page DOC Parent"));
            long child = id(host.run("page DOC Child parent=" + parent));
            long grandChild = id(host.run("page DOC Grandchild parent=" + child));
            // Creating Child and then Grandchild leaves a child update as Parent's latest event,
            // while Grandchild's own creation is journalled as an edit.
            assertEquals("CHILD_UPDATED by admin", update(host, parent));
            assertEquals("EDITED by admin", update(host, grandChild));

            host.run("login bob");
            // Bob's edit of Child is an edit there and a child update on Parent above it;
            // Grandchild below keeps admin's entry.
            host.run("edit " + child);
            assertEquals("EDITED by bob", update(host, child));
            assertEquals("CHILD_UPDATED by bob", update(host, parent));
            assertEquals("EDITED by admin", update(host, grandChild));

            // the latest event of a page wins, whatever its kind: an edit after a child update
            host.run("login admin");
            host.run("edit " + parent);
            assertEquals("EDITED by admin", update(host, parent));

            Attachment attachment = new Attachment();
            attachment.setFileName("a.txt");
            attachment.setContent(page(host, grandChild));
            AttachmentManager attachments = host.getBean(AttachmentManager.class);
            host.run("login bob");
            // A null previous attachment makes this a new attachment on Grandchild, credited to
            // bob, the user logged in at save time.
            attachments.saveAttachment(attachment, null, new ByteArrayInputStream(new byte[] {1}));
            assertEquals("ATTACHMENT_ADDED by bob", update(host, grandChild));
            assertEquals("CHILD_UPDATED by bob", update(host, parent));

            host.run("login admin");
            Attachment previous = new Attachment();
            previous.setFileName("a.txt");
            previous.setContent(page(host, grandChild));
            // Passing a previous attachment saves a new version, which is still journalled as an
            // added attachment, now by admin.
            attachments.saveAttachment(attachment, previous, new ByteArrayInputStream(new byte[] {2}));
            assertEquals("ATTACHMENT_ADDED by admin", update(host, grandChild));
            // The child update reaches Child as well, replacing bob's edit there.
            assertEquals("CHILD_UPDATED by admin", update(host, child));
        }
    }

    @Test
    void ignoresBlacklistedTriggersUntrackedSpacesAndAttachmentsOffPages() throws Exception {
        try (Host host = Host.boot()) {
            host.run("user admin admin");
            host.run("login admin");
            host.run("space DOC Documentation");
            long id = id(host.run("page DOC Page"));
            Page page = page(host, id);
            EventPublisher events = host.getBean(EventPublisher.class);
            host.run("user bob admin");
            host.run("login bob");
            // Both LINK_REFACTORING events are ignored, so the page keeps admin's creation
            // although bob is logged in.
            events.publish(new PageUpdateEvent(this, page, page, false, PageUpdateTrigger.LINK_REFACTORING));
            events.publish(new PageCreateEvent(this, page, false, PageUpdateTrigger.LINK_REFACTORING));
            assertEquals("EDITED by admin", update(host, id));
            // A rename trigger is tracked, as an edit by bob.
            events.publish(new PageUpdateEvent(this, page, page, false, PageUpdateTrigger.PAGE_RENAME));
            assertEquals("EDITED by bob", update(host, id));
            host.run("login admin");
            // The copy event counts as an edit by admin and replaces bob's entry.
            events.publish(new PageCopyEvent(page));
            assertEquals("EDITED by admin", update(host, id));

            // an attachment on a comment is not tracked, not even on the commented page
            host.run("login bob");
            Comment comment = host.getBean(CommentManager.class).addCommentToObject(page, null, "note");
            Attachment attachment = new Attachment();
            attachment.setFileName("b.txt");
            attachment.setContent(comment);
            host.getBean(AttachmentManager.class).saveAttachment(attachment, null, new ByteArrayInputStream(new byte[] {1}));
            // Adding the comment itself, as bob, leaves the page's entry unchanged too.
            assertEquals("EDITED by admin", update(host, id));

            // pages of archive-named, archived and personal spaces are not tracked
            host.run("space DocArchive Old docs");
            // Null means no event in either the journal or the table.
            assertNull(update(host, id(host.run("page DocArchive Page"))));
            host.run("space ARC Archived");
            SpaceManager spaces = host.getBean(SpaceManager.class);
            // ARC is archived before its page is created, so that creation is not tracked.
            spaces.archiveSpace(spaces.getSpace("ARC"));
            assertNull(update(host, id(host.run("page ARC Page"))));
            host.run("space MINE Mine");
            // The space becomes personal before its page is created.
            spaces.getSpace("MINE").setSpaceType(SpaceType.PERSONAL);
            assertNull(update(host, id(host.run("page MINE Page"))));
        }
    }

    /** A page created with no one logged in is journalled, stored and shown as anonymous. */
    @Test
    void tracksAnonymousUpdates() throws Exception {
        try (Host host = Host.boot()) {
            host.run("user admin admin");
            host.run("space DOC Documentation");
            long id = id(host.run("page DOC Page"));
            // With no one logged in, the originator name is null.
            assertEquals("EDITED by null", update(host, id));
            // Persisting moves the journal entry into the table, so the second lookup reads the
            // stored row.
            host.getBean(ContentUpdateTracker.class).persistContentEventJournal();
            // the stored lookup finds events strictly before now: let the clock pass the event's millisecond
            Thread.sleep(5);
            assertEquals("EDITED by null", update(host, id));
            host.run("login admin");
            // The status view renders the null originator as Anonymous.
            assertTrue(host.run("get /rest/archiving/1.0/content-status/" + id).contains("<small>(Anonymous)</small>"));
        }
    }

    @Test
    void newSpaceIsIndexedAndFollowsTheDefaultGlobalConfiguration() throws Exception {
        try (Host host = Host.boot()) {
            host.run("user admin admin");
            host.run("login admin");
            // Saves a global configuration, which gets id 1 on this fresh host, then makes it the
            // default for new spaces.
            host.run("post /admin/plugins/archiving/save-configuration.action atl_token=t name=Standard");
            host.run("post /admin/plugins/archiving/save-global-settings.action defaultGlobalConfigurationId=1");
            host.run("space DOC Documentation");
            host.run("space DocArchive Old docs");
            ContentEventIndexer indexer = host.getBean(ContentEventIndexer.class);
            SpaceManager spaces = host.getBean(SpaceManager.class);
            // DOC is indexed as it is created and follows the default; the archive-named
            // DocArchive is not indexed and keeps its own settings.
            assertTrue(indexer.isIndexed(spaces.getSpace("DOC")));
            assertFalse(indexer.isIndexed(spaces.getSpace("DocArchive")));
            assertTrue(host.run("get /archiving/view-configuration.action key=DOC")
                    .contains("Follows the global configuration \"Standard\" (#1)"));
            assertTrue(host.run("get /archiving/view-configuration.action key=DocArchive").contains("Uses its own settings"));
        }
    }

    private static long id(String out) {
        // trim drops the trailing newline of the command output.
        return Long.parseLong(out.trim());
    }

    private static Page page(Host host, long id) {
        return host.getBean(PageManager.class).getPage(id);
    }

    /** The page's last update as the tracker finds it (journal and table): "TYPE by user", or null. */
    private static String update(Host host, long id) {
        Page page = page(host, id);
        // Looks up a one-page set and picks that page's entry; a page with no event has none,
        // which gives null.
        ContentUpdate update = host.getBean(ContentUpdateTracker.class).findLastEventsByPages(Set.of(page)).get(page);
        return update == null ? null : update.getType() + " by " + update.getOriginatorName();
    }
}
