/*
 * Drives the content-status REST resource with get commands and matches the status line and JSON
 * text; types lists the status type values in order. A request for a page answers the status from
 * before that request and then records a view, so the next request sees UP_TO_DATE. The tests also
 * cover child and space-root listings, 404 for unknown targets and 401 for users without access,
 * page restrictions, and the status browser screen whose link leads to the same resource.
 */
package com.galbevel.confluence.plugin.archiving.web.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.standin.Host;
import com.atlassian.confluence.user.UserAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * View tracking through the content-status resource, and the content status browser that lists what it returns.
 */
class ContentStatusResourceTest {

    /**
     * A page id, "space/KEY", or either followed by "/children" is appended to this prefix.
     */
    private static final String REST = "get /rest/archiving/1.0/content-status/";

    @Test
    void answersTheStatusBeforeTheViewAndRecordsTheView() throws Exception {
        try (Host host = Host.boot()) {
            host.run("user admin admin");
            host.run("user bob");
            host.run("login admin");
            host.run("space DOC Documentation");
            String parent = host.run("page DOC Parent").trim();
            String child = host.run("page DOC Child parent=" + parent).trim();

            // The first request sees no recorded view, so lastViewed is null.
            String first = host.run(REST + parent);
            assertTrue(first.startsWith("status: 200"), first);
            assertEquals(List.of("UNKNOWN_LAST_VIEW_UNAVAILABLE"), types(first));
            assertTrue(first.contains("\"lastViewed\" : null"), first);
            // The view recorded by the previous request is now reported, with admin shown as
            // "(Admin)".
            String second = host.run(REST + parent);
            assertEquals(List.of("UP_TO_DATE"), types(second));
            assertTrue(second.contains("(Admin)"), second);

            // ap_novt: the view is not recorded, whatever its value; the children calls record none
            host.run(REST + child + " ap_novt=");
            host.run(REST + parent + "/children");
            // The child is still unknown here, which shows that neither call above recorded a
            // view; this call records one for the next.
            assertEquals(List.of("UNKNOWN_LAST_VIEW_UNAVAILABLE"), types(host.run(REST + child)));
            assertEquals(List.of("UP_TO_DATE"), types(host.run(REST + child)));

            String children = host.run(REST + parent + "/children");
            assertTrue(children.contains("\"title\" : \"Child\""), children);
            // The parent has exactly one child, so one status entry comes back.
            assertEquals(1, types(children).size(), children);
            String top = host.run(REST + "space/DOC/children");
            assertTrue(top.contains("\"title\" : \"Documentation Home\"") && top.contains("\"title\" : \"Parent\""), top);
            // The space root lists the home page first, then Parent, each with one status type.
            assertEquals(List.of("UNKNOWN_LAST_UPDATE_UNAVAILABLE", "UP_TO_DATE"), types(top));
            // A page without children yields an empty JSON array.
            assertEquals("status: 200\n[ ]", host.run(REST + child + "/children").trim());

            assertEquals("status: 404", host.run(REST + "9999").trim());
            assertEquals("status: 404", host.run(REST + "9999/children").trim());
            assertEquals("status: 404", host.run(REST + "space/NONE/children").trim());
            host.run("login bob");
            // bob gets 401 on each endpoint.
            assertEquals("status: 401", host.run(REST + parent).trim());
            assertEquals("status: 401", host.run(REST + parent + "/children").trim());
            assertEquals("status: 401", host.run(REST + "space/DOC/children").trim());
        }
    }

    /** Pages restricted from the user are neither answered nor listed; a user name is shown as it is. */
    @Test
    void keepsToThePageRestrictions() throws Exception {
        try (Host host = Host.boot()) {
            // The "$1" in the name checks that it is printed literally, as "by jo$1", rather than
            // treated as a regex replacement group.
            host.run("user jo$1");
            host.run("user carol");
            host.run("login jo$1");
            host.run("space JO Jo");
            String parent = host.run("page JO Parent").trim();
            String secret = host.run("page JO Secret parent=" + parent).trim();
            host.run("label " + parent + " noarchive");
            // A view permission for carol alone restricts Secret from jo$1.
            host.getBean(ContentPermissionManager.class).addContentPermission(ContentPermission.createUserPermission(
                    ContentPermission.VIEW_PERMISSION, host.getBean(UserAccessor.class).getUserByName("carol")),
                    host.getBean(PageManager.class).getPage(Long.parseLong(secret)));

            assertTrue(host.run(REST + parent).contains("\"subDescription\" : \"by jo$1\""));
            assertEquals("status: 401", host.run(REST + secret).trim());
            assertEquals("status: 401", host.run(REST + secret + "/children").trim());
            // The restricted child is left out, so Parent's list is empty.
            assertEquals("status: 200\n[ ]", host.run(REST + parent + "/children").trim());
        }
    }

    @Test
    void statusBrowserOpensForASpaceAndLinksItsStatusTree() throws Exception {
        try (Host host = Host.boot()) {
            host.run("user admin admin");
            host.run("login admin");
            host.run("space DOC Documentation");
            host.run("page DOC Welcome");
            String out = host.run("get /archiving/content-status.action key=DOC");
            assertTrue(out.startsWith("result: success") && out.contains("Content status of space Documentation (DOC)"), out);
            // The first href beginning with /rest/ is taken as the tree link and requested
            // directly.
            Matcher link = Pattern.compile("href=\"(/rest/[^\"]+)\"").matcher(out);
            assertTrue(link.find(), out);
            String tree = host.run("get " + link.group(1));
            assertTrue(tree.contains("\"title\" : \"Welcome\""), tree);
            host.run("user bob");
            host.run("login bob");
            assertEquals("permission denied", host.run("get /archiving/content-status.action key=DOC").trim());
        }
    }

    /** The status types in a status answer, in order. */
    static List<String> types(String out) {
        // Collects every "type" value in the order it appears.
        List<String> types = new ArrayList<>();
        Matcher m = Pattern.compile("\"type\" : \"(\\w+)\"").matcher(out);
        while (m.find()) {
            types.add(m.group(1));
        }
        return types;
    }
}
