package com.galbevel.confluence.plugin.archiving.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.standin.Host;
import com.atlassian.upm.api.license.PaidLicense;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentUpdateEventAo;
import com.galbevel.confluence.plugin.archiving.model.ao.ContentViewEventAo;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The journal persister jobs: behind the licence check, they move the journalled updates and views into the
 * PAGE_UPDATE and PAGE_VIEW tables, one row a page with its latest event.
 */
class JournalPersisterJobsTest {

    @Test
    void persistTheJournalsOnlyWhenLicensed() throws Exception {
        try (Host host = Host.boot()) {
            host.run("user admin admin");
            host.run("user bob admin");
            host.run("login admin");
            host.run("space DOC Documentation");
            String parent = host.run("page DOC Parent").trim();
            String child = host.run("page DOC Child parent=" + parent).trim();
            host.run("get /rest/archiving/1.0/content-status/" + child);

            persist(host);
            assertEquals(List.of(), rows(host), "refused without a licence");

            PaidLicense.install(host);
            persist(host);
            assertEquals(List.of("update " + parent + " C admin", "update " + child + " E admin",
                    "view " + child + " admin"), rows(host));

            // the journal was emptied: the next run replaces only what changed since, by the latest event
            host.run("login bob");
            host.run("edit " + child);
            host.run("edit " + parent);
            host.run("get /rest/archiving/1.0/content-status/" + child);
            persist(host);
            assertEquals(List.of("update " + parent + " E bob", "update " + child + " E bob",
                    "view " + child + " bob"), rows(host));

            String status = host.run("get /rest/archiving/1.0/content-status/" + child + " ap_novt=1");
            assertTrue(status.contains("\"type\" : \"UP_TO_DATE\"") && status.contains("(Bob)"), status);
        }
    }

    private static void persist(Host host) {
        assertEquals("job contentUpdateJournalPersisterJob ran\n", host.run("job contentUpdateJournalPersisterJob"));
        assertEquals("job contentViewJournalPersisterJob ran\n", host.run("job contentViewJournalPersisterJob"));
    }

    /** The rows of PAGE_UPDATE ("update PAGE TYPE USER") then PAGE_VIEW ("view PAGE USER"), by page. */
    private static List<String> rows(Host host) {
        ActiveObjects ao = host.getBean(ActiveObjects.class);
        List<String> rows = new ArrayList<>();
        for (ContentUpdateEventAo row : ao.find(ContentUpdateEventAo.class)) {
            rows.add("update " + row.getPageId() + " " + row.getType() + " " + row.getUpdaterName());
        }
        for (ContentViewEventAo row : ao.find(ContentViewEventAo.class)) {
            rows.add("view " + row.getPageId() + " " + row.getViewerName());
        }
        rows.sort(null);
        return rows;
    }
}
