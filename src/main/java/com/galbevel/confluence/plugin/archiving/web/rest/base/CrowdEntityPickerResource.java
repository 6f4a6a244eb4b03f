/*
 * Provides the shared search flow for picker REST endpoints that look up Crowd entities by a text
 * term. getOptionsByTerm rejects a null term and trims it, then findEntitiesMatching runs the
 * subclass-built query through CrowdService. It resolves each returned name with findEntityByName
 * and converts the non-null results with entityToRestModel. The list comes back as a 200 response,
 * with trace logging of the count and the elapsed time.
 */
package com.galbevel.confluence.plugin.archiving.web.rest.base;

import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Query;
import com.google.common.collect.ImmutableList;
import com.galbevel.confluence.plugin.archiving.service.support.DateTimeProvider;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CrowdEntityPickerResource<T, U> {
    private static Logger log = LoggerFactory.getLogger(CrowdEntityPickerResource.class);

    /**
     * Subclasses pass this as the query's result limit.
     */
    protected static final int MAX_RESULT_COUNT = 10;

    private final CrowdService crowdService;

    protected CrowdEntityPickerResource(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    /**
     * Searches the Crowd repository for entities matching the provided term.
     */
    protected Response getOptionsByTerm(String term) {
        log.trace(String.format("Searching for %s with term <%s>", getEntityNamePlural(), term));
        // A null term fails before any search runs, while a term of only whitespace still reaches
        // the search after trimming.
        if (term == null) {
            throw new IllegalArgumentException("Term is required");
        } else {
            term = term.trim();
        }

        // The timing covers only the query and the conversion, not the validation.
        long startTime = DateTimeProvider.currentTimeMillis();

        List<T> entities = findEntitiesMatching(term);

        log.trace(String.format("%d %s found in %d ms", entities.size(), getEntityNamePlural(),
                (DateTimeProvider.currentTimeMillis() - startTime)));

        return Response.ok(entities).build();
    }

    private List<T> findEntitiesMatching(String term) {
        Query<String> query = buildTermMatchingQuery(term);

        // The search results are copied into a list before the per-name lookups run.
        List<String> matches = ImmutableList.copyOf(crowdService.search(query));
        List<T> entities = new ArrayList<T>();
        for (String match : matches) {
            U entity = findEntityByName(match);
            // A name that findEntityByName cannot resolve is skipped, so the response may hold
            // fewer items than the query matched.
            if (entity != null) {
                entities.add(entityToRestModel(entity));
            }
        }
        return entities;
    }

    protected abstract String getEntityNamePlural();

    protected abstract Query<String> buildTermMatchingQuery(String term) throws ServiceException;

    protected abstract U findEntityByName(String name);

    protected abstract T entityToRestModel(U entity);
}
