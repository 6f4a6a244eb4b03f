package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.embedded.api.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;

/**
 * Stand-in of the host: the searchable properties of groups.
 */
public final class GroupTermKeys {

    public static final Property<String> NAME = new PropertyImpl<>("name", String.class);
    /**
     * Crowd's group keys also include CREATED_DATE and UPDATED_DATE.
     */
    public static final Property<Boolean> ACTIVE = new PropertyImpl<>("active", Boolean.class);

    private GroupTermKeys() {
    }
}
