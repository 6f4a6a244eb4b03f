/*
 * REST endpoint for a user picker: it takes a search term, asks Crowd for up to ten active users
 * whose username, display name or email contains it, and returns those that resolve to Confluence
 * users as UserDescriptor JSON. The term is validated first, then the Crowd query is built and
 * run, and each returned username is looked up.
 */
package com.galbevel.confluence.plugin.archiving.web.rest;

import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.persistence.dao.compatibility.FindUserHelper;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.google.common.collect.ImmutableList;
import com.galbevel.confluence.plugin.archiving.web.rest.model.UserDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/user-picker")
@Produces({MediaType.APPLICATION_JSON})
public class UserPickerResource {

    private static Logger log = Logger.getLogger(UserPickerResource.class);

    // Counted after trimming, so "  ab " is rejected while " abc" passes.
    private static final int MIN_TERM_LENGTH = 3;
    // Passed to Crowd as the result limit, so the response never lists more than ten users.
    private static final int MAX_RESULT_COUNT = 10;

    private final CrowdService crowdService;

    public UserPickerResource(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @GET
    @Path("/options")
    public Response getOptionsByTerm(@QueryParam("term") String term) {
        log.trace(String.format("Searching for users with term <%s>", term));

        // Missing or too short terms end in IllegalArgumentException rather than an empty result.
        if (term == null) {
            throw new IllegalArgumentException("'term' is required");
        }

        term = term.trim();

        if (term.length() < MIN_TERM_LENGTH) {
            throw new IllegalArgumentException(String.format("'term' must be at least %d characters long", MIN_TERM_LENGTH));
        }

        long startTime = System.currentTimeMillis();
        List<UserDescriptor> users = findUsersMatching(term);
        log.trace(String.format("%d users found in %d ms", users.size(), (System.currentTimeMillis() - startTime)));
        return Response.ok(users).build();
    }

    private List<UserDescriptor> findUsersMatching(String term) {
        Query<String> query = buildTermMatchingUserQuery(term);
        // Crowd returns usernames only; each is looked up again as a Confluence user and those
        // with no match are skipped, so fewer than MAX_RESULT_COUNT entries can come back even
        // when Crowd hit the limit.
        List<String> usernames = ImmutableList.copyOf(crowdService.search(query));
        List<UserDescriptor> users = new ArrayList<>();

        for (String username : usernames) {
            ConfluenceUser confluenceUser = FindUserHelper.getUserByUsername(username);
            if (confluenceUser != null) {
                users.add(new UserDescriptor(confluenceUser));
            }
        }

        return users;
    }

    private static Query<String> buildTermMatchingUserQuery(String term) throws ServiceException {
        SearchRestriction nameMatchingRestriction = Combine.anyOf(Arrays.asList(
                Restriction.on(UserTermKeys.USERNAME).containing(term),
                Restriction.on(UserTermKeys.DISPLAY_NAME).containing(term),
                Restriction.on(UserTermKeys.EMAIL).containing(term)));
        // Combined with the name match by allOf: a user must be active and match in at least one
        // of the three fields; results start at index 0.
        SearchRestriction activeRestriction = Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(true);

        return QueryBuilder.queryFor(String.class, EntityDescriptor.user(), Combine.allOf(nameMatchingRestriction, activeRestriction), 0, MAX_RESULT_COUNT);
    }

}
