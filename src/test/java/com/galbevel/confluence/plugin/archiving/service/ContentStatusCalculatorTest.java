/*
 * A single test builds three spaces: DOC on default rules, ARV with saved thresholds, and OPS
 * created after indexing. It then reads each page's status type and deciding ancestor through the
 * content-status REST resource. Pages are chosen so that each status rule is the first one to
 * match for its page. The journal job and the index run have to precede the status reads, because
 * the view and update dates they record decide several outcomes.
 */
package com.galbevel.confluence.plugin.archiving.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.standin.Host;
import com.atlassian.upm.api.license.PaidLicense;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The status rules, in their order: exclusion by label (own or an ancestor's), archiving by label and by
 * view age and age (AND), expiration by label and by age, view tracking, unknown events, up to date.
 */
class ContentStatusCalculatorTest {

    @Test
    void appliesTheRulesInOrder() throws Exception {
        try (Host host = Host.boot()) {
            // A paid licence is installed before the archiving actions are used.
            PaidLicense.install(host);
            host.run("user admin admin");
            host.run("login admin");
            host.run("space DOC Documentation");
            String old = page(host, "DOC Old date=2020-01-01");
            String excluded = page(host, "DOC Excluded");
            String excludedKid = page(host, "DOC ExcludedKid date=2020-01-01 parent=" + excluded);
            String single = page(host, "DOC Single");
            String singleKid = page(host, "DOC SingleKid parent=" + single);
            String labelled = page(host, "DOC Labelled");
            host.run("label " + excluded + " noarchive");
            // noarchive-single excludes only Single; noarchive on Excluded reaches its child, as
            // the ExcludedKid and SingleKid checks show.
            host.run("label " + single + " noarchive-single");
            host.run("label " + labelled + " expire-20/3/1");

            host.run("space ARV Archivable");
            // Thresholds: view alert at 200 days, expiration alert at 365, and archiving at age
            // 400 combined (AND) with view age 390.
            String saved = host.run("post /archiving/save-configuration.action key=ARV atl_token=t"
                    + " pageViewTrackingBehaviour=pageViewTrackingByAgeEnabled pageViewAlertAge=200"
                    + " pageExpirationTrackingBehaviour=pageExpirationTrackingByAgeEnabled pageExpirationAlertAge=365"
                    + " pageArchivingBehaviour=pageArchivingByLabelEnabled,pageArchivingByAgeEnabled,"
                    + "pageArchivingByViewAgeEnabled,pageArchivingOperatorAnd_and pageArchivingAge=400 pageArchivingViewAge=390");
            assertTrue(saved.contains("redirect: /archiving/view-configuration.action?key=ARV"), saved);
            String marked = page(host, "ARV Marked");
            String markedKid = page(host, "ARV MarkedKid parent=" + marked);
            String ancient = page(host, "ARV Ancient date=2020-01-01");
            String recent = page(host, "ARV Recent");
            host.run("label " + marked + " archive");

            // the journal of the page creations (now) goes first; the index then seeds the pages' own dates
            host.run("job contentUpdateJournalPersisterJob");
            // Every page's initial view date is fixed at 2021-01-01.
            host.run("post /admin/plugins/archiving/start-indexing.action pageViewInitializationType=FIXED pageViewInitialDate=2021-01-01");
            assertTrue(host.run("tasks").contains("succeeded"));
            // OPS and its page Fresh are created after indexing, so no recorded dates exist for
            // them.
            host.run("space OPS Operations");
            String opsHome = host.run("get /rest/archiving/1.0/content-status/space/OPS/children");
            String fresh = page(host, "OPS Fresh");

            assertEquals("EXPIRED_BY_AGE", status(host, old));
            assertEquals("EXCLUDED", status(host, excluded));
            assertEquals("EXCLUDED via " + excluded, status(host, excludedKid));
            assertEquals("EXCLUDED", status(host, single));
            assertEquals("NOT_VIEWED", status(host, singleKid));
            assertEquals("EXPIRED_BY_LABEL", status(host, labelled));
            assertEquals("TO_BE_ARCHIVED_BY_LABEL", status(host, marked));
            assertEquals("TO_BE_ARCHIVED_BY_LABEL via " + marked, status(host, markedKid));
            // Ancient, dated 2020-01-01, passes both the 400-day age and the 390-day view age, so
            // the AND rule matches.
            assertEquals("TO_BE_ARCHIVED_BY_VIEW_AGE_AND_AGE", status(host, ancient));
            assertEquals("NOT_VIEWED", status(host, recent));
            assertTrue(opsHome.contains("\"type\" : \"UNKNOWN_LAST_UPDATE_UNAVAILABLE\""), opsHome);
            // The same page is queried twice and the two answers differ, so the first status read
            // changes what the second sees.
            assertEquals("UNKNOWN_LAST_VIEW_UNAVAILABLE", status(host, fresh));
            assertEquals("UP_TO_DATE", status(host, fresh));
        }
    }

    private static String page(Host host, String args) {
        return host.run("page " + args).trim();
    }

    /** The page's status type, with " via ANCESTOR" when an ancestor decides it. */
    private static String status(Host host, String id) {
        String out = host.run("get /rest/archiving/1.0/content-status/" + id);
        // Captures the status type and the ancestorId, which is either the literal null or an id.
        Matcher m = Pattern.compile("\"type\" : \"(\\w+)\",\\s+\"ancestorId\" : (\\w+)").matcher(out);
        assertTrue(m.find(), out);
        // For example, "type" : "EXCLUDED" with "ancestorId" : 42 gives "EXCLUDED via 42", and a
        // null ancestorId gives just "EXCLUDED".
        return m.group(1) + (m.group(2).equals("null") ? "" : " via " + m.group(2));
    }
}
