package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.embedded.api.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;

/**
 * Stand-in of the host: the searchable properties of users.
 */
public final class UserTermKeys {

    public static final Property<String> USERNAME = new PropertyImpl<>("name", String.class);
    public static final Property<String> DISPLAY_NAME = new PropertyImpl<>("displayName", String.class);
    public static final Property<String> EMAIL = new PropertyImpl<>("email", String.class);
    /**
     * Crowd's FIRST_NAME, LAST_NAME and date user keys are absent here.
     */
    public static final Property<Boolean> ACTIVE = new PropertyImpl<>("active", Boolean.class);

    private UserTermKeys() {
    }
}
