/*
 * REST resource that answers with lifecycle status as JSON, either for one page or for the child
 * pages of a page or the top-level pages of a space. Each endpoint looks up its target, answers
 * 404 when it is missing and 401 when the current user lacks VIEW on it, then asks
 * ContentStatusCalculator for the status. The list endpoints go through getContentStatusNodes,
 * which filters by permission, computes all statuses in one calculator call and wraps each page
 * and status in a ContentStatusNode. The single-page endpoint can also record the request as a
 * view through ContentViewTracker.
 */
package com.galbevel.confluence.plugin.archiving.web.rest;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.galbevel.confluence.plugin.archiving.listener.ContentEventListener;
import com.galbevel.confluence.plugin.archiving.service.ContentStatusCalculator;
import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentViewTracker;
import com.galbevel.confluence.plugin.archiving.web.rest.model.ContentStatus;
import com.galbevel.confluence.plugin.archiving.web.rest.model.ContentStatusNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * JSON endpoints for page lifecycle status. Each one checks the VIEW permission of the space or
 * page asked for before answering, and lists only the pages the user may view.
 */
@Path("/content-status")
@Produces({MediaType.APPLICATION_JSON})
public class ContentStatusResource {

    private PageManager pageManager;
    private PermissionManager permissionManager;
    private SpaceManager spaceManager;
    private ContentStatusCalculator contentStatusCalculator;
    private ContentViewTracker contentViewTracker;

    public ContentStatusResource(PageManager pageManager,
                                 PermissionManager permissionManager,
                                 SpaceManager spaceManager,
                                 ContentStatusCalculator contentStatusCalculator,
                                 ContentViewTracker contentViewTracker) {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
        this.contentStatusCalculator = contentStatusCalculator;
        this.contentViewTracker = contentViewTracker;
    }

    @GET
    @Path("/{pageId}")
    public Response getContentStatus(@Context HttpServletRequest request, @PathParam("pageId") long pageId) {
        Page page = pageManager.getPage(pageId);

        if (page == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        if (!canView(page)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        ContentStatus contentStatus = contentStatusCalculator.calculateContentStatus(page);

        // The view is recorded only after the page was found and passed the permission check, and
        // only for requests ContentEventListener judges trackable; the status returned was
        // calculated before this recording.
        if (ContentEventListener.isRequestViewTrackable(request)) {
            contentViewTracker.onContentEvent(AuthenticatedUserThreadLocal.getUsername(), page);
        }

        return Response.ok(contentStatus).build();
    }

    @GET
    @Path("/space/{spaceKey}/children")
    public Response getContentStatuses(@PathParam("spaceKey") String spaceKey) {
        Space space = spaceManager.getSpace(spaceKey);

        if (space == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        if (!canView(space)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        List<Page> pages = pageManager.getTopLevelPages(space);
        // A null list answers 404, while an empty list reaches getContentStatusNodes and gives an
        // empty JSON array.
        if (pages == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Copying into a LinkedHashSet keeps the list order, drops duplicate pages and gives
        // getContentStatusNodes a set of its own to remove from, leaving the list from the manager
        // untouched.
        List<ContentStatusNode> contentStatusNodes = getContentStatusNodes(new LinkedHashSet(pages));
        return Response.ok(contentStatusNodes).build();
    }

    @GET
    @Path("/{pageId}/children")
    public Response getContentStatuses(@PathParam("pageId") long pageId) {
        Page page = pageManager.getPage(pageId);

        if (page == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        if (!canView(page)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Children come sorted; the same null and empty rules apply as for the space endpoint.
        List<Page> pages = page.getSortedChildren();
        if (pages == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        List<ContentStatusNode> contentStatusNodes = getContentStatusNodes(new LinkedHashSet(pages));
        return Response.ok(contentStatusNodes).build();
    }

    // A page's VIEW permission also takes its own and its ancestors' view restrictions into account.
    private boolean canView(Object spaceOrPage) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return permissionManager.hasPermission(user, Permission.VIEW, spaceOrPage);
    }

    // Pages the user may not view are removed from the given set in place; if none are left the
    // calculator is not called and an empty list is returned. For example, three children of which
    // one is view-restricted yield two nodes.
    private List<ContentStatusNode> getContentStatusNodes(Set<Page> pages) {
        pages.removeIf(page -> !canView(page));
        if (pages.isEmpty()) {
            return Collections.emptyList();
        }

        Map<Page, ContentStatus> pageStatusMap = contentStatusCalculator.calculateContentStatus(pages);
        return contentStatusesToContentStatusNodes(pageStatusMap);
    }

    private static List<ContentStatusNode> contentStatusesToContentStatusNodes(Map<Page, ContentStatus> pageStatusMap) {
        // Sized to the map up front; node order follows the map's iteration order, which the
        // calculator decides.
        List<ContentStatusNode> contentStatusNodes = new ArrayList(pageStatusMap.size());

        for (Map.Entry<Page, ContentStatus> entry : pageStatusMap.entrySet()) {
            Page page = entry.getKey();
            ContentStatus contentStatus = entry.getValue();
            contentStatusNodes.add(new ContentStatusNode(page, contentStatus));
        }

        return contentStatusNodes;
    }

}
