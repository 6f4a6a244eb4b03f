/*
 * Serves a JSON endpoint at /group-picker/options that returns up to ten active groups whose names
 * contain a search term. It supplies the group-specific pieces of the shared picker flow: a Crowd
 * query that yields group names as strings, a lookup that keeps each name as is, and wrapping of
 * each name in a GroupDescriptor.
 */
package com.galbevel.confluence.plugin.archiving.web.rest;

import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.galbevel.confluence.plugin.archiving.web.rest.base.CrowdEntityPickerResource;
import com.galbevel.confluence.plugin.archiving.web.rest.model.GroupDescriptor;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/group-picker")
@Produces(MediaType.APPLICATION_JSON)
public class GroupPickerResource extends CrowdEntityPickerResource<GroupDescriptor, String> {

    @Inject
    public GroupPickerResource(CrowdService crowdService) {
        super(crowdService);
    }

    @Override
    @GET
    @Path("/options")
    public Response getOptionsByTerm(@QueryParam("term") String term) {
        // Re-declared here so the JAX-RS annotations attach GET /group-picker/options to the
        // inherited protected logic; a missing term makes the base class throw
        // IllegalArgumentException.
        return super.getOptionsByTerm(term);
    }

    @Override
    protected String getEntityNamePlural() {
        return "groups";
    }

    @Override
    protected Query<String> buildTermMatchingQuery(String term) throws ServiceException {
        // Both restrictions must hold: the name contains the trimmed term and the group is active;
        // results start at index 0 and are capped at MAX_RESULT_COUNT, which is 10.
        return QueryBuilder
                .queryFor(String.class, EntityDescriptor.group(),
                        Combine.allOf(
                                Restriction.on(GroupTermKeys.NAME).containing(term),
                                Restriction.on(GroupTermKeys.ACTIVE).exactlyMatching(true)
                        ),
                        0, MAX_RESULT_COUNT
                );
    }

    @Override
    protected String findEntityByName(String name) {
        // The query already yields group names, so each name serves as the entity itself; since it
        // is never null, the base class keeps every match.
        return name;
    }

    @Override
    protected GroupDescriptor entityToRestModel(String group) {
        return new GroupDescriptor(group);
    }
}
