/*
 * Runs each query in memory over the UserStore's users or groups, whereas Crowd searches its
 * configured directories. Matches are sorted by lower-cased name, with the exact name breaking
 * ties. They are then cut to the query's start index and maximum, and returned as names or as the
 * entities. Any restriction, match mode, property or return type outside the few handled throws
 * IllegalArgumentException.
 */
package com.atlassian.crowd.embedded.api;

import com.atlassian.confluence.standin.HostGroup;
import com.atlassian.confluence.standin.HostUser;
import com.atlassian.confluence.standin.UserStore;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host: evaluates Crowd searches on the users and groups of the {@link UserStore}.
 * User properties: name, display name, e-mail, active; group properties: name, active (always true).
 */
public class DefaultCrowdService implements CrowdService {

    private static final Logger log = Logger.getLogger(DefaultCrowdService.class);

    private final UserStore userStore;

    public DefaultCrowdService(UserStore userStore) {
        this.userStore = userStore;
    }

    @Override
    public <T> Iterable<T> search(Query<T> query) {
        boolean users = query.getEntityDescriptor().isUser();
        List<Object> matches = new ArrayList<>();
        for (Object entity : users ? userStore.getUsers() : userStore.getGroups()) {
            if (matches(query.getSearchRestriction(), entity)) {
                matches.add(entity);
            }
        }
        matches.sort(Comparator.comparing((Object entity) -> nameOf(entity).toLowerCase(Locale.ROOT))
                .thenComparing(DefaultCrowdService::nameOf));

        int from = Math.min(query.getStartIndex(), matches.size());
        int to = query.getMaxResults() == Query.ALL_RESULTS ? matches.size()
                : (int) Math.min((long) from + query.getMaxResults(), matches.size());

        List<T> results = new ArrayList<>();
        for (Object entity : matches.subList(from, to)) {
            results.add(asResult(entity, query.getReturnType()));
        }
        log.debug("Crowd search " + query + " found " + results.size());
        return results;
    }

    private static <T> T asResult(Object entity, Class<T> returnType) {
        if (returnType == String.class) {
            return returnType.cast(nameOf(entity));
        }
        if (returnType.isInstance(entity)) {
            return returnType.cast(entity);
        }
        throw new IllegalArgumentException("Unsupported return type of a search: " + returnType.getName());
    }

    private static String nameOf(Object entity) {
        return entity instanceof HostUser ? ((HostUser) entity).getName() : ((HostGroup) entity).getName();
    }

    private boolean matches(SearchRestriction restriction, Object entity) {
        if (restriction == null) {
            return true;
        }
        if (restriction instanceof BooleanRestriction) {
            BooleanRestriction combination = (BooleanRestriction) restriction;
            boolean all = combination.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND;
            for (SearchRestriction part : combination.getRestrictions()) {
                if (matches(part, entity) != all) {
                    return !all;
                }
            }
            return all;
        }
        if (restriction instanceof PropertyRestriction) {
            PropertyRestriction<?> term = (PropertyRestriction<?>) restriction;
            return matchesTerm(valueOf(term.getProperty(), entity), term.getMatchMode(), term.getValue());
        }
        throw new IllegalArgumentException("Unsupported search restriction: " + restriction);
    }

    private static boolean matchesTerm(Object actual, PropertyRestriction.MatchMode mode, Object wanted) {
        switch (mode) {
            case CONTAINS:
                return actual != null && (wanted == null || actual.toString().toLowerCase(Locale.ROOT)
                        .contains(wanted.toString().toLowerCase(Locale.ROOT)));
            case EXACTLY_MATCHES:
                if (actual instanceof String && wanted instanceof String) {
                    return ((String) actual).equalsIgnoreCase((String) wanted);
                }
                return Objects.equals(actual, wanted);
            default:
                throw new IllegalArgumentException("Unsupported match mode: " + mode);
        }
    }

    private static Object valueOf(Property<?> property, Object entity) {
        if (entity instanceof HostUser) {
            HostUser user = (HostUser) entity;
            if (property.equals(UserTermKeys.USERNAME)) {
                return user.getName();
            } else if (property.equals(UserTermKeys.DISPLAY_NAME)) {
                return user.getFullName();
            } else if (property.equals(UserTermKeys.EMAIL)) {
                return user.getEmail();
            } else if (property.equals(UserTermKeys.ACTIVE)) {
                return user.isActive();
            }
        } else {
            HostGroup group = (HostGroup) entity;
            if (property.equals(GroupTermKeys.NAME)) {
                return group.getName();
            } else if (property.equals(GroupTermKeys.ACTIVE)) {
                return group.isActive();
            }
        }
        throw new IllegalArgumentException("Unsupported property of a search: " + property);
    }
}
