package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.Property;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction.MatchMode;

/**
 * Stand-in of the host: builds property terms of Crowd searches,
 * e.g. {@code Restriction.on(UserTermKeys.EMAIL).containing("doe")}.
 */
public class Restriction {

    private Restriction() {
    }

    public static <T> RestrictionWithProperty<T> on(Property<T> property) {
        return new RestrictionWithProperty<>(property);
    }

    /** Stand-in of the host: the second step of a term, naming how the property is compared. */
    public static class RestrictionWithProperty<T> {

        private final Property<T> property;

        RestrictionWithProperty(Property<T> property) {
            this.property = property;
        }

        /** The property's value contains the given one, ignoring case. */
        public SearchRestriction containing(T value) {
            return new PropertyRestriction<>(property, MatchMode.CONTAINS, value);
        }

        /** The property's value equals the given one (strings ignoring case). */
        public SearchRestriction exactlyMatching(T value) {
            return new PropertyRestriction<>(property, MatchMode.EXACTLY_MATCHES, value);
        }
    }
}
