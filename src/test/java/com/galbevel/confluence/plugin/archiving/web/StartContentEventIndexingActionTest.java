/*
 * Runs the event-index task on a small page tree and compares the update and view rows it stores,
 * and the per-space build records, after each run. rows reads both kinds of row through
 * ActiveObjects, keeps only the listed pages and sorts the result, so each comparison does not
 * depend on row order. builds does the same for the space keys of the build records. Runs follow
 * one another without and then with a licence, per space and global, so each assertion also shows
 * what the earlier runs left behind.
 */
package com.galbevel.confluence.plugin.archiving.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.standin.Host;
import com.atlassian.upm.api.license.PaidLicense;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentEventIndexBuildAo;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentUpdateEventAo;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentViewEventAo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Building the event index: seeds last-update rows from the page tree and last-view rows as the initialization
 * type says (NONE, LAST_UPDATE, FIXED), globally or for a space, behind the licence check. A page's last update is
 * the latest of its own, its attachments' and its descendants' (a child update).
 */
class StartContentEventIndexingActionTest {

    @Test
    void seedsUpdatesAndViewsAndMarksTheSpacesIndexed() throws Exception {
        // Booted without a licence, so the first indexing run is refused.
        try (Host host = Host.boot()) {
            host.run("user admin admin");
            host.run("login admin");
            host.run("space DOC Documentation");
            host.run("space OPS Operations");
            // This space's page gets no row in any run below, and no build is ever recorded for
            // the space.
            host.run("space DocArchive Old docs");
            String old = host.run("page DOC Old date=2020-01-01").trim();
            // Kid is a newer child of Old. Old's last update therefore becomes the child's date,
            // 2020-01-02, with type C, while Kid keeps its own date with type E.
            String kid = host.run("page DOC Kid parent=" + old + " date=2020-01-02").trim();
            String ops = host.run("page OPS Runbook date=2021-03-04").trim();
            String archived = host.run("page DocArchive Gone date=2019-01-01").trim();
            List<String> pages = List.of(old, kid, ops, archived);
            Attachment attachment = new Attachment();
            attachment.setFileName("a.txt");
            attachment.setContent(host.getBean(PageManager.class).getPage(Long.parseLong(ops)));
            // The attachment is newer than Runbook's own date of 2021-03-04, so the page's last
            // update comes from it: type A, 2021-06-07.
            attachment.setLastModificationDate(new SimpleDateFormat("yyyy-MM-dd").parse("2021-06-07"));
            host.getBean(AttachmentManager.class).saveAttachment(attachment, null, null);

            host.run("post /admin/plugins/archiving/start-indexing.action pageViewInitializationType=LAST_UPDATE");
            String refused = host.run("tasks");
            assertTrue(refused.contains("failed - Your trial period or commercial license has expired"), refused);
            // A refused run writes no rows. The two builds already present were recorded when DOC
            // and OPS were created.
            assertEquals(List.of(), rows(host, pages));
            assertEquals("[DOC, OPS]", builds(host), "at space creation");

            PaidLicense.install(host);
            // NONE seeds update rows only, and only for DOC. It records a third build, this one
            // for DOC.
            String out = host.run("post /archiving/start-indexing.action key=DOC pageViewInitializationType=NONE");
            assertTrue(out.contains("redirect: /archiving/task-monitor.action?key=DOC&taskId="), out);
            assertTrue(host.run("tasks").contains("succeeded"));
            assertEquals(List.of("update " + old + " C 2020-01-02", "update " + kid + " E 2020-01-02"), rows(host, pages));
            assertEquals("[DOC, DOC, OPS]", builds(host));

            // LAST_UPDATE gives each page a view dated at its last update. This global run adds
            // OPS's update row without duplicating DOC's and records one more build for each
            // space.
            host.run("post /admin/plugins/archiving/start-indexing.action pageViewInitializationType=LAST_UPDATE");
            host.run("tasks");
            assertEquals(List.of("update " + old + " C 2020-01-02", "update " + kid + " E 2020-01-02",
                    "update " + ops + " A 2021-06-07", "view " + old + " 2020-01-02", "view " + kid + " 2020-01-02",
                    "view " + ops + " 2021-06-07"), rows(host, pages));
            assertEquals("[DOC, DOC, DOC, OPS, OPS]", builds(host));

            // FIXED: pages without a view get the date; views already there stay
            String fresh = host.run("page OPS Fresh date=2022-05-06").trim();
            // Runbook already has a view dated 2021-06-07, which is kept. Fresh has none, so it
            // gets the fixed 2023-01-01, while its update row keeps its own 2022-05-06 with type
            // E.
            host.run("post /archiving/start-indexing.action key=OPS pageViewInitializationType=FIXED pageViewInitialDate=2023-01-01");
            host.run("tasks");
            assertEquals(List.of("update " + ops + " A 2021-06-07", "update " + fresh + " E 2022-05-06",
                    "view " + ops + " 2021-06-07", "view " + fresh + " 2023-01-01"), rows(host, List.of(ops, fresh)));
        }
    }

    /** PAGE_UPDATE rows ("update PAGE TYPE DATE") then PAGE_VIEW rows ("view PAGE DATE") of the pages. */
    private static List<String> rows(Host host, List<String> pages) {
        ActiveObjects ao = host.getBean(ActiveObjects.class);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<String> rows = new ArrayList<>();
        for (ContentUpdateEventAo row : ao.find(ContentUpdateEventAo.class)) {
            rows.add("update " + row.getPageId() + " " + row.getType() + " " + day.format(row.getUpdateDate()));
        }
        for (ContentViewEventAo row : ao.find(ContentViewEventAo.class)) {
            rows.add("view " + row.getPageId() + " " + day.format(row.getViewDate()));
        }
        // Filters on the second word, the page id, so rows of pages not in the list stay out of
        // the comparison.
        rows.removeIf(row -> !pages.contains(row.split(" ")[1]));
        // Natural string order puts every update row before every view row and sorts page ids as
        // text.
        rows.sort(null);
        return rows;
    }

    /** The space keys of the index builds, one per build. */
    private static String builds(Host host) {
        List<String> keys = new ArrayList<>();
        // Each build row adds its key, so a space that was built three times appears three times.
        for (ContentEventIndexBuildAo build : host.getBean(ActiveObjects.class).find(ContentEventIndexBuildAo.class)) {
            keys.add(build.getSpaceKey());
        }
        keys.sort(null);
        return keys.toString();
    }
}
