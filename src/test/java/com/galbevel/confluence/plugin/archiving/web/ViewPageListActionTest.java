/*
 * Builds 32 pages dated one day apart from 2020-01-01, plus one current page, and labels some of
 * them. It indexes DOC with views initialised from the last update, then reads each list type and
 * follows the paging cursor. ids pulls page ids from the output in order and after pulls the
 * cursor, so the assertions compare exact id sequences across pages.
 */
package com.galbevel.confluence.plugin.archiving.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.standin.Host;
import com.atlassian.upm.api.license.PaidLicense;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Page lists of a space: expired (E), to review (R), to update (U) and not viewed (V) pages, oldest event first,
 * 30 at a time (whole time groups), the next page asked for with the last time as {@code after}.
 */
class ViewPageListActionTest {

    @Test
    void listsEachTypeAndPagesThroughThem() throws Exception {
        try (Host host = Host.boot()) {
            PaidLicense.install(host);
            host.run("user admin admin");
            host.run("login admin");
            host.run("space DOC Documentation");
            List<String> old = new ArrayList<>();
            for (int i = 0; i < 32; i++) {
                // The distinct daily dates make creation order match event-time order.
                old.add(host.run("page DOC P" + i + " date=" + LocalDate.of(2020, 1, 1).plusDays(i)).trim());
            }
            String fresh = host.run("page DOC New").trim();
            // noarchive keeps P0 out of the expired and not-viewed lists, hence subList starting
            // at 1.
            host.run("label " + old.get(0) + " noarchive");
            // This label puts the new page into the expired list even though it was just created.
            host.run("label " + fresh + " expire-20/3/1");
            host.run("label " + old.get(5) + " archive-review");
            host.run("label " + old.get(6) + " archive-update");
            host.run("label " + fresh + " archive-update");
            // Views are seeded from each page's last update, so the 2020 pages count as not
            // viewed.
            host.run("post /archiving/start-indexing.action key=DOC pageViewInitializationType=LAST_UPDATE");
            host.run("tasks");
            assertTrue(host.run("get /archiving/page-list.action key=DOC").contains("page-list-page.action?key=DOC&type=V"));

            String first = host.run("get /archiving/page-list-page.action key=DOC type=E");
            // The first page holds the 30 oldest eligible pages, P1 to P30.
            assertEquals(old.subList(1, 31), ids(first));
            assertTrue(first.contains("\"hasMore\" : true") && first.contains("edited by admin"), first);
            // The earliestUpdateTime value of one page is sent as after to fetch the next page.
            String next = host.run("get /archiving/page-list-page.action key=DOC type=E after=" + after(first));
            // The remaining P31 comes first, then the current page, which is newest.
            assertEquals(List.of(old.get(31), fresh), ids(next));
            assertTrue(next.contains("\"hasMore\" : false") && next.contains("marked as expired by admin"), next);

            assertEquals(List.of(old.get(5)), ids(host.run("get /archiving/page-list-page.action key=DOC type=R")));
            assertEquals(List.of(old.get(6), fresh), ids(host.run("get /archiving/page-list-page.action key=DOC type=U")));
            String views = host.run("get /archiving/page-list-page.action key=DOC type=V");
            assertEquals(old.subList(1, 31), ids(views));
            assertTrue(views.contains("last viewed by admin"), views);
            assertEquals(List.of(old.get(31)), ids(host.run("get /archiving/page-list-page.action key=DOC type=V after=" + after(views))));

            host.run("user bob");
            host.run("login bob");
            // bob, a plain user, is refused the list.
            assertEquals("permission denied", host.run("get /archiving/page-list-page.action key=DOC type=E").trim());
        }
    }

    /**
     * Collects every "id" value in the order it appears.
     */
    private static List<String> ids(String out) {
        List<String> ids = new ArrayList<>();
        Matcher m = Pattern.compile("\"id\" : (\\d+)").matcher(out);
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }

    /**
     * Fails the test when the output carries no cursor.
     */
    private static String after(String out) {
        Matcher m = Pattern.compile("\"earliestUpdateTime\" : (\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }
}
